package com.fennotro.app.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class ChatTopBarActions(
    private val isSelfChat: Boolean,
    private val onStartCall: (Int, String) -> Unit,
    private val peerId: Int,
    private val showClearHistoryDialog: MutableState<Boolean>,
) : @Composable RowScope.() -> Unit {
    @Composable
    override fun invoke(
        scope: RowScope,
    ) {
        // Audio and video call buttons are hidden in a self chat; only clear history remains.
        if (!isSelfChat) {
            IconButton(
                onClick = { onStartCall(peerId, "audio") },
                content = ComposableSingletons.ChatScreenKt.lambda_30,
            )
            IconButton(
                onClick = { onStartCall(peerId, "video") },
                content = ComposableSingletons.ChatScreenKt.lambda_31,
            )
        }
        // Only raises the dialog flag; clearing happens elsewhere after confirmation.
        IconButton(
            onClick = { setShowClearHistoryDialog(showClearHistoryDialog, true) },
            content = ComposableSingletons.ChatScreenKt.lambda_32,
        )
    }
}
