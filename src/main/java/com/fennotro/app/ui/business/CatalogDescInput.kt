/*
 * Text-change callback that keeps only the first 500 characters before passing them to
 * setCatalogEditorDesc.
 */
package com.fennotro.app.ui.business

import androidx.compose.runtime.MutableState

internal class CatalogDescInput(
  private val desc: MutableState<String>,
) : (String) -> Unit {
  override fun invoke(text: String) {
    setCatalogEditorDesc(desc, text.take(500))
  }
}
