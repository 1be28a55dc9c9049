/*
 * Text-change callback that keeps only the first 500 characters before passing them to
 * setCatalogEditorLink.
 */
package com.fennotro.app.ui.business

import androidx.compose.runtime.MutableState

internal class CatalogLinkInput(
  private val link: MutableState<String>,
) : (String) -> Unit {
  override fun invoke(text: String) {
    setCatalogEditorLink(link, text.take(500))
  }
}
