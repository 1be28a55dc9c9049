/*
 * Provides a reusable close icon as a composable lambda.
 */
package com.fennotro.app.ui.chats

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * Content description gives screen readers a clear-search label.
 */
internal val CloseIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Close, contentDescription = "Limpar busca")
}
