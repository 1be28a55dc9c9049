/*
 * Draws a close icon button that calls the supplied onDismiss directly when clicked, and keeps no
 * state of its own.
 */
package com.fennotro.app.ui.share

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
internal fun ShareScreenCloseButtonContent(onDismiss: () -> Unit) {
    IconButton(onClick = onDismiss) {
        Icon(Icons.Default.Close, contentDescription = "Fechar")
    }
}
