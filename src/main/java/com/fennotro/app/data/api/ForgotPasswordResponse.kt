/*
 * Result of a forgot-password request, where ok defaults to false and message may be null.
 */
package com.fennotro.app.data.api

data class ForgotPasswordResponse(val ok: Boolean = false, val message: String? = null)
