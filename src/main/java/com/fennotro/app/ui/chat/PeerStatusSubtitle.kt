/*
 * Renders a 12sp subtitle line whose colour depends on two shared peer states read during
 * composition.
 */
package com.fennotro.app.ui.chat

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp
import com.fennotro.app.ui.theme.fennotroBlue

internal class PeerStatusSubtitle(
    private val subtitleText: String?,
    private val peerStatusText: MutableState<String?>,
    private val peerIsOnline: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedVisibilityScope,
    ) {
        // A null subtitleText shows as empty text rather than hiding the line.
        Text(
            text = subtitleText ?: "",
            color = if (readPeerStatusText(peerStatusText) != null || readPeerIsOnline(peerIsOnline)) {
                fennotroBlue
            } else {
                MaterialTheme.colorScheme.onSurface.copy(alpha = 0.55f)
            },
            fontSize = 12.sp,
        )
    }
}
