/*
 * Click handler for the settings item: it hides the overflow menu and then sets showSettingsSheet.
 */
package com.fennotro.app.ui.groupchat

import androidx.compose.runtime.MutableState

internal class OverflowSettingsClick(
  private val showOverflowMenu: MutableState<Boolean>,
  private val showSettingsSheet: MutableState<Boolean>,
) : () -> Unit {
  override fun invoke() {
    showOverflowMenu.value = false
    showSettingsSheet.value = true
  }
}
