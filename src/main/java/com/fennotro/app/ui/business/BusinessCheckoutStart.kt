/*
 * Adapts CheckoutController.start to a three-string callback, passing product, method and label
 * through in that order.
 */
package com.fennotro.app.ui.business

import com.fennotro.app.ui.vip.CheckoutController

internal class BusinessCheckoutStart(private val checkout: CheckoutController) :
    Function3<String, String, String, Unit> {
  override fun invoke(product: String, method: String, label: String) =
          checkout.start(product, method, label)
}
