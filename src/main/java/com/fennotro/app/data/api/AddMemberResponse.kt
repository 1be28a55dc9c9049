/*
 * Every field has a default, so keys missing from the reply stay false or null.
 */
package com.fennotro.app.data.api

data class AddMemberResponse(
    val ok: Boolean = false,
    val user: SearchUser? = null,
    val error: String? = null
)
