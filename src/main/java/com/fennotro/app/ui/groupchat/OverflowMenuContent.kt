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
      text = getLambda48(),
      onClick = remember { OverflowMembersClick(showOverflowMenu, showMembersSheet) },
      leadingIcon = getLambda49(),
  )
  if (myRole.value == "owner" || myRole.value == "admin") {
    DropdownMenuItem(
        text = getLambda50(),
        onClick = remember { OverflowSettingsClick(showOverflowMenu, showSettingsSheet) },
        leadingIcon = getLambda51(),
    )
  }
  DropdownMenuItem(
      text = getLambda52(),
      onClick = remember { OverflowClearClick(showOverflowMenu, showClearConfirm) },
      leadingIcon = getLambda53(),
  )
  // Leave and delete are mutually exclusive: an owner sees only delete, everyone else only leave.
  if (myRole.value != "owner") {
    DropdownMenuItem(
        text = getLambda54(),
        onClick = remember { OverflowLeaveClick(showOverflowMenu, showLeaveDialog) },
        leadingIcon = getLambda55(),
    )
  }
  if (myRole.value == "owner") {
    DropdownMenuItem(
        text = getLambda56(),
        onClick = remember { OverflowDeleteClick(showOverflowMenu, showDeleteDialog) },
        leadingIcon = getLambda57(),
    )
  }
}
