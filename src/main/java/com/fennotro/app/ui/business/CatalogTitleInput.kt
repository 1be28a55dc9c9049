/*
 * Text-change callback that keeps only the first 80 characters before passing them to
 * setCatalogEditorTitle.
 */
package com.fennotro.app.ui.business

import androidx.compose.runtime.MutableState

internal class CatalogTitleInput(
  private val title: MutableState<String>,
) : (String) -> Unit {
  override fun invoke(text: String) {
    setCatalogEditorTitle(title, text.take(80))
  }
}
