/*
 * Renders the eye button for a password field. Each click flips passwordVisible, and the icon
 * reads the same state, so it shows VisibilityOff while the password is visible and Visibility
 * while it is hidden.
 */
package com.fennotro.app.ui.auth

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class PasswordVisibilityToggle(
    private val passwordVisible: MutableState<Boolean>,
) {
  @Composable
  fun invoke(): Unit {
    IconButton(
      onClick = {
        setPasswordVisible(passwordVisible, !getPasswordVisible(passwordVisible))
      },
      content = {
        Icon(if (getPasswordVisible(passwordVisible)) Icons.Filled.VisibilityOff else Icons.Filled.Visibility, null)
      },
    )
  }
}
