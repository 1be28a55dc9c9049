/*
 * Zero-argument callback that calls startCheckout with the stored product and label and the method
 * string "card".
 */
package com.fennotro.app.ui.vip

/** startCheckout para método Cartão. */
internal class CheckoutCard(
    private val checkout: CheckoutController,
    private val product: String,
    private val label: String,
) : () -> Unit {
    override fun invoke() {
        startCheckout(checkout, product, "card", label)
    }
}
