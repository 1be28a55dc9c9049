/*
 * Holds a success flag and an optional LookupUser, defaulting to false and null.
 */
package com.fennotro.app.data.api

data class UserLookupResponse(val ok: Boolean = false, val user: LookupUser? = null)
