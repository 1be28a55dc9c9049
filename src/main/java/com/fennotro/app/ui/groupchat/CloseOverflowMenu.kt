/*
 * Dismiss callback that hides the overflow menu by clearing its flag.
 */
package com.fennotro.app.ui.groupchat

import androidx.compose.runtime.MutableState

internal class CloseOverflowMenu(private val showOverflowMenu: MutableState<Boolean>) : () -> Unit {
  override fun invoke() {
    showOverflowMenu.value = false
  }
}
