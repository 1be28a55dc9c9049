/*
 * Click callback that opens the overflow menu by setting its flag.
 */
package com.fennotro.app.ui.groupchat

import androidx.compose.runtime.MutableState

internal class OpenOverflowMenu(private val showOverflowMenu: MutableState<Boolean>) : () -> Unit {
  override fun invoke() {
    showOverflowMenu.value = true
  }
}
