/*
 * Returns a success flag plus an optional invite code and invite url, all three with defaults.
 */
package com.fennotro.app.data.api

data class RegenInviteResponse(val ok: Boolean = false,
    val invite_code: String? = null,
    val invite_url: String? = null)
