/*
 * Holds a success flag, an optional token and an optional error; unlike its sibling responses, it
 * gives no field a default.
 */
package com.fennotro.app.data.api

data class RegisterResponse(val ok: Boolean,
    val token: String?, val error: String?)
