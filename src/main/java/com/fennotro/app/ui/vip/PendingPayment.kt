/*
 * Built from a checkout response once it carries an order id.
 */
package com.fennotro.app.ui.vip

internal data class PendingPayment(
    val orderId: Long,
    val method: String,
    val qrCode: String?,
    val qrBase64: String?,
    val label: String,
)
