/*
 * Holds a join-invite result: a success flag and an optional group id, name and avatar.
 */
package com.fennotro.app.data.api

data class JoinInviteResponse(
    val ok: Boolean,
    val group_id: Int?,
    val group_name: String?,
    val group_avatar: String?
)
