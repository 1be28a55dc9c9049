/*
 * Click handler for the leave-group item: it hides the overflow menu and then sets
 * showLeaveDialog.
 */
package com.fennotro.app.ui.groupchat

import androidx.compose.runtime.MutableState

internal class OverflowLeaveClick(
  private val showOverflowMenu: MutableState<Boolean>,
  private val showLeaveDialog: MutableState<Boolean>,
) : () -> Unit {
  override fun invoke() {
    showOverflowMenu.value = false
    showLeaveDialog.value = true
  }
}
