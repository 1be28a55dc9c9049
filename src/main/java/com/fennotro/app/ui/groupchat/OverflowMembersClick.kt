/*
 * Click handler for the members item: it hides the overflow menu and then sets showMembersSheet.
 */
package com.fennotro.app.ui.groupchat

import androidx.compose.runtime.MutableState

internal class OverflowMembersClick(
  private val showOverflowMenu: MutableState<Boolean>,
  private val showMembersSheet: MutableState<Boolean>,
) : () -> Unit {
  override fun invoke() {
    showOverflowMenu.value = false
    showMembersSheet.value = true
  }
}
