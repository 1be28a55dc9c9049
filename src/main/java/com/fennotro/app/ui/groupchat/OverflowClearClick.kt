/*
 * Click handler for the clear-history menu item: it hides the overflow menu and sets
 * showClearConfirm.
 */
package com.fennotro.app.ui.groupchat

import androidx.compose.runtime.MutableState

internal class OverflowClearClick(
  private val showOverflowMenu: MutableState<Boolean>,
  private val showClearConfirm: MutableState<Boolean>,
) : () -> Unit {
  override fun invoke() {
    showOverflowMenu.value = false
    showClearConfirm.value = true
  }
}
