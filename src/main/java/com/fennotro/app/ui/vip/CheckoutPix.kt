/*
 * Zero-argument callback that passes "pix" as the method to startCheckout, with the stored product
 * and label.
 */
package com.fennotro.app.ui.vip

/** startCheckout para método Pix. */
internal class CheckoutPix(
    private val checkout: CheckoutController,
    private val product: String,
    private val label: String,
) : () -> Unit {
    override fun invoke() {
        startCheckout(checkout, product, "pix", label)
    }
}
