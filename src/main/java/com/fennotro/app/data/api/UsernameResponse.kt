/*
 * Unlike the other response classes, ok has no default and must be given; username and error
 * default to null.
 */
package com.fennotro.app.data.api

data class UsernameResponse(val ok: Boolean, val username: String? = null, val error: String? = null)
