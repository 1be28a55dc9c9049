/*
 * Builds the chat top bar's action buttons from a peer id, a self-chat flag, a call callback and a
 * shared dialog flag. Invoking it inside a row emits the buttons. Each button only forwards to the
 * callback or sets the shared state, so whoever reads that state or handles the callback opens the
 * dialog or starts the call.
 */
package com.fennotro.app.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ChatTopBarActions(
    private val isSelfChat: Boolean,
    private val onStartCall: (Int, String) -> Unit,
    private val peerId: Int,
    private val showClearHistoryDialog: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        scope: RowScope,
    ) {
        // A chat with oneself gets no call buttons, so only the clear-history button appears.
        if (!isSelfChat) {
            IconButton(
                onClick = { onStartCall(peerId, "audio") },
                content = { Icon(Icons.Default.Call, contentDescription = "Ligar") },
            )
            IconButton(
                onClick = { onStartCall(peerId, "video") },
                content = { Icon(Icons.Default.Videocam, contentDescription = "Chamada de vídeo") },
            )
        }
        IconButton(
            onClick = { setShowClearHistoryDialog(showClearHistoryDialog, true) },
            content = { Icon(Icons.Default.DeleteSweep, contentDescription = "Limpar conversa") },
        )
    }
}
