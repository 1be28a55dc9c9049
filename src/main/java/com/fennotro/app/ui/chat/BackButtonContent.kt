/*
 * Holds a back callback and, when invoked as a composable, draws an arrow icon button that runs
 * that callback on click.
 */
package com.fennotro.app.ui.chat

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class BackButtonContent(private val onBack: () -> Unit) {
    @Composable
    operator fun invoke() {
        // The auto-mirrored arrow flips direction in right-to-left layouts.
        IconButton(
            onClick = onBack, content = { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Voltar") },
        )
    }
}
