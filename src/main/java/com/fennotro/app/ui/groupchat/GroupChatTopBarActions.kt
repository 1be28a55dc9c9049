/*
 * Draws the top bar's overflow button and its dropdown, which share one caller-owned
 * showOverflowMenu flag. The button sets the flag to true, the DropdownMenu reads it as expanded,
 * and a tap outside clears it. The other flags are passed straight through, so each menu item
 * closes the menu and raises one sheet or dialog.
 */
package com.fennotro.app.ui.groupchat

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment

@Composable
internal fun RowScope.GroupChatTopBarActions(
  showOverflowMenu: MutableState<Boolean>,
  showMembersSheet: MutableState<Boolean>,
  myRole: MutableState<String>,
  showSettingsSheet: MutableState<Boolean>,
  showClearConfirm: MutableState<Boolean>,
  showLeaveDialog: MutableState<Boolean>,
  showDeleteDialog: MutableState<Boolean>,
) {
  Box(contentAlignment = Alignment.TopStart) {
    IconButton(
        onClick = remember { OpenOverflowMenu(showOverflowMenu) },
        content = overflowMenuIcon(),
    )
    DropdownMenu(
        expanded = showOverflowMenu.value,
        onDismissRequest = remember { CloseOverflowMenu(showOverflowMenu) },
    ) {
      OverflowMenuContent(
          showOverflowMenu,
          showMembersSheet,
          myRole,
          showSettingsSheet,
          showClearConfirm,
          showLeaveDialog,
          showDeleteDialog,
      )
    }
  }
}
