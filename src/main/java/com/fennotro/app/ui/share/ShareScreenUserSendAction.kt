/*
 * Wraps a share send to one user target as a no-argument click action. It captures the same values
 * as the contact send action: the target, the scope, the sending, error and sent-to states, the
 * shared content and the dismiss callback. Each invoke forwards them unchanged to sendShare.
 */
package com.fennotro.app.ui.share

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class ShareScreenUserSendAction(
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
     * All arguments are passed by name, so their order here does not have to match sendShare's
     * parameter order.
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
