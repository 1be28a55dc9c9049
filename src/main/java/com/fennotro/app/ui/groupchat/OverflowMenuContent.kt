/*
 * Builds the overflow menu items from myRole and gives each item a remembered click handler that
 * closes the menu and sets one target flag. The role is read from state, so a role change
 * recomposes the list and adds or drops items.
 */
package com.fennotro.app.ui.groupchat

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * Every role gets members and clear; "owner" and "admin" also get settings; the owner gets delete
 * and everyone else gets leave.
 */
@Composable
internal fun ColumnScope.OverflowMenuContent(
  showOverflowMenu: MutableState<Boolean>,
  showMembersSheet: MutableState<Boolean>,
  myRole: MutableState<String>,
  showSettingsSheet: MutableState<Boolean>,
  showClearConfirm: MutableState<Boolean>,
  showLeaveDialog: MutableState<Boolean>,
  showDeleteDialog: MutableState<Boolean>,
) {
  DropdownMenuItem(
      text = membersItemLabel(),
      onClick = remember { OverflowMembersClick(showOverflowMenu, showMembersSheet) },
      leadingIcon = membersItemIcon(),
  )
  // Role strings are compared exactly, so any other value, such as "Admin" or "member", shows no
  // settings item.
  if (myRole.value == "owner" || myRole.value == "admin") {
    DropdownMenuItem(
        text = settingsItemLabel(),
        onClick = remember { OverflowSettingsClick(showOverflowMenu, showSettingsSheet) },
        leadingIcon = settingsItemIcon(),
    )
  }
  DropdownMenuItem(
      text = clearHistoryItemLabel(),
      onClick = remember { OverflowClearClick(showOverflowMenu, showClearConfirm) },
      leadingIcon = clearHistoryItemIcon(),
  )
  // This check and the next one are complements, so exactly one of leave or delete appears for any
  // role. For example, "admin" gets leave and "owner" gets delete.
  if (myRole.value != "owner") {
    DropdownMenuItem(
        text = leaveGroupItemLabel(),
        onClick = remember { OverflowLeaveClick(showOverflowMenu, showLeaveDialog) },
        leadingIcon = leaveGroupItemIcon(),
    )
  }
  if (myRole.value == "owner") {
    DropdownMenuItem(
        text = deleteGroupItemLabel(),
        onClick = remember { OverflowDeleteClick(showOverflowMenu, showDeleteDialog) },
        leadingIcon = deleteGroupItemIcon(),
    )
  }
}
