/*
 * Holds a checkout result: ok defaults to false, and every other field is nullable with a null
 * default.
 */
package com.fennotro.app.data.api

data class CheckoutResponse(val ok: Boolean = false, val order_id: Long? = null, val amount: Double? = null, val qr_code: String? = null, val qr_base64: String? = null, val url: String? = null, val error: String? = null)
