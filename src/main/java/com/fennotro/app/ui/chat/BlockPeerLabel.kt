/*
 * Renders a block-peer label with the peer's name, tinted in the theme's error color.
 */
package com.fennotro.app.ui.chat

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun BlockPeerLabel(peerName: String) {
    Text("Bloquear $peerName", color = MaterialTheme.colorScheme.error)
}
