package com.fennotro.app.ui.chat

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/**
 * Back icon button that runs onBack when clicked.
 */
private class BackButtonContent(private val onBack: () -> Unit) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        IconButton(
            onClick = onBack, content = ComposableSingletons.ChatScreenKt.lambda_29,
        )
    }
}
