/*
 * Renders one target through TargetRow and gives it a contact send action for its click. That
 * action is built from the screen's shared states, the shared content and the dismiss callback.
 */
package com.fennotro.app.ui.share

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun ShareScreenItemContent(
    target: ShareTarget,
    sendingState: MutableState<Boolean>,
    scope: CoroutineScope,
    context: Context,
    sharedUri: Uri?,
    sharedText: String?,
    mimeType: String?,
    fileName: String?,
    onDismiss: () -> Unit,
    errorState: MutableState<String>,
    sentToState: MutableState<String?>,
) {
    // The second argument is the negation of sendingState, so it is false whenever sendingState is
    // true. A new send action is built on every recomposition.
    TargetRow(
        target,
        !sendingState.value,
        ShareScreenContactSendAction(
            target = target,
            scope = scope,
            sendingState = sendingState,
            context = context,
            sharedUri = sharedUri,
            sharedText = sharedText,
            mimeType = mimeType,
            fileName = fileName,
            onDismiss = onDismiss,
            errorState = errorState,
            sentToState = sentToState
        )
    )
}
