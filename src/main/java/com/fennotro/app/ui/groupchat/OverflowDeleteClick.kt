/*
 * Click handler for the delete-group item: it hides the overflow menu and sets showDeleteDialog
 * instead.
 */
package com.fennotro.app.ui.groupchat

import androidx.compose.runtime.MutableState

internal class OverflowDeleteClick(
  private val showOverflowMenu: MutableState<Boolean>,
  private val showDeleteDialog: MutableState<Boolean>,
) : () -> Unit {
  override fun invoke() {
    showOverflowMenu.value = false
    showDeleteDialog.value = true
  }
}
