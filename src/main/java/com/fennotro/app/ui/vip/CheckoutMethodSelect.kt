package com.fennotro.app.ui.vip

/** Inicia o checkout do @ escolhido, no método informado. */
internal class CheckoutMethodSelect(private val checkout: CheckoutController) : (String, String, String) -> Unit {
    override fun invoke(product: String, name: String, method: String) {
        // The label is the name prefixed with "@", and the bare name is passed as well.
        startCheckout(checkout, product, method, "@$name", name)
    }
}
