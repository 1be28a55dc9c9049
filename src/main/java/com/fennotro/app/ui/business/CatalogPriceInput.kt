/*
 * Text-change callback that keeps only the first 30 characters of the price text before passing
 * them to setCatalogEditorPrice.
 */
package com.fennotro.app.ui.business

import androidx.compose.runtime.MutableState

internal class CatalogPriceInput(
  private val price: MutableState<String>,
) : (String) -> Unit {
  override fun invoke(text: String) {
    setCatalogEditorPrice(price, text.take(30))
  }
}
