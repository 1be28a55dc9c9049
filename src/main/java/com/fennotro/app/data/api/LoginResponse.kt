/*
 * Login result: a success flag with a nullable token and a nullable error message.
 */
package com.fennotro.app.data.api

data class LoginResponse(
    val ok: Boolean,
    val token: String?,
    val error: String?
)
