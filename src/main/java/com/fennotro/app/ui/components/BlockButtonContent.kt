/*
 * Draws the inside of a block/unblock button from two shared state holders: a small spinner while
 * a request is in flight, otherwise an icon and a label that reflect the current blocked state. It
 * only reads these states; BlockConfirmAction writes them, so the button recomposes when they
 * change.
 */
package com.fennotro.app.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class BlockButtonContent(
    private val blockLoading: MutableState<Boolean>,
    private val isBlocked: MutableState<Boolean>
) {
    @Composable
    fun RowScope.Content() {
        // Loading wins: while it is true, neither the icon nor the label is shown, whatever
        // isBlocked holds.
        if (blockLoading.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                strokeWidth = 2.dp
            )
        } else {
            Icon(
                if (isBlocked.value) Icons.Filled.LockOpen else Icons.Filled.Block,
                contentDescription = null,
                modifier = Modifier.size(16.dp)
            )
            Spacer(Modifier.width(6.dp))
            Text(if (isBlocked.value) "Desbloquear" else "Bloquear")
        }
    }
}
