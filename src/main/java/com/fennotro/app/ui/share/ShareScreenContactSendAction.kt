/*
 * Wraps a share send to one contact target as a no-argument click action. The constructor captures
 * the target, the coroutine scope, the sending, error and sent-to states, the shared content (uri,
 * text, MIME type and file name) and the dismiss callback. Each invoke passes all of them
 * unchanged to sendShare.
 */
package com.fennotro.app.ui.share

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class ShareScreenContactSendAction(
    private val target: ShareTarget,
    private val scope: CoroutineScope,
    private val sendingState: MutableState<Boolean>,
    private val context: Context,
    private val sharedUri: Uri?,
    private val sharedText: String?,
    private val mimeType: String?,
    private val fileName: String?,
    private val onDismiss: () -> Unit,
    private val errorState: MutableState<String>,
    private val sentToState: MutableState<String?>,
) : Function0<Unit> {
    /**
     * Each call passes the same captured values, so repeated clicks call sendShare with identical
     * arguments.
     */
    override fun invoke() {
        sendShare(
            scope = scope,
            sendingState = sendingState,
            context = context,
            sharedUri = sharedUri,
            sharedText = sharedText,
            mimeType = mimeType,
            fileName = fileName,
            onDismiss = onDismiss,
            errorState = errorState,
            sentToState = sentToState,
            target = target
        )
    }
}
