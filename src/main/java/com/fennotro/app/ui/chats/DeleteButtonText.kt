/*
 * Supplies a delete button label tinted with the theme's error color.
 */
package com.fennotro.app.ui.chats

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The color is resolved from the active theme at composition.
 */
private val DeleteButtonText: @Composable RowScope.() -> Unit = {
    Text("Apagar", color = MaterialTheme.colorScheme.error)
}
