/*
 * Request body that carries the email address for the forgotten-password call.
 */
package com.fennotro.app.data.api

data class ForgotPasswordRequest(val email: String)
