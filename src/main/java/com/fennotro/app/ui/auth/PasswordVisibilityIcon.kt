/*
 * Picks the eye icon from isPasswordVisible. It shows VisibilityOff when that is true and
 * Visibility otherwise, and gives no content description.
 */
package com.fennotro.app.ui.auth

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun PasswordVisibilityIcon(passwordVisible: MutableState<Boolean>) {
    Icon(
        if (isPasswordVisible(passwordVisible)) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
        contentDescription = null,
    )
}
