/*
 * Zero-argument callback that forwards its product and label to onBuy, tagged with the "pix"
 * payment method.
 */
package com.fennotro.app.ui.business

internal class PixPurchaseAction(
  private val onBuy: (String, String, String) -> Unit,
  private val product: String,
  private val label: String,
) : () -> Unit {
  override fun invoke() {
    onBuy(product, "pix", label)
  }
}
