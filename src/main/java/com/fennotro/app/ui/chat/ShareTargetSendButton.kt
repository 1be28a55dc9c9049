/*
 * Shows the send control for one share target. While the sending flag is true, a small spinner
 * takes its place. Otherwise a text button calls sendTo with this target's id and name and the
 * content to share.
 */
package com.fennotro.app.ui.chat

import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun ShareTargetSendButton(
    id: Int,
    name: String,
    scope: CoroutineScope,
    sending: MutableState<Boolean>,
    contentToShare: String,
    imageUrlToShare: String?,
    snackbarHostState: SnackbarHostState,
    onDismiss: () -> Unit
) {
    // While the flag is true no button is drawn, so nothing here can start another send.
    when {
        sending.value -> CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
        else -> TextButton(onClick = {
            sendTo(scope, sending, contentToShare, imageUrlToShare, snackbarHostState, onDismiss, id, name)
        }) { Text("Enviar") }
    }
}
