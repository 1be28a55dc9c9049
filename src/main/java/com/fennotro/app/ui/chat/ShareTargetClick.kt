/*
 * Holds one share target's id and name together with the scope, sending state, content to share
 * and callbacks, so that a single click can hand all of them to sendTo.
 */
package com.fennotro.app.ui.chat

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class ShareTargetClick(
    private val id: Int,
    private val name: String,
    private val scope: CoroutineScope,
    private val sending: MutableState<Boolean>,
    private val contentToShare: String,
    private val imageUrlToShare: String?,
    private val snackbarHostState: SnackbarHostState,
    private val onDismiss: () -> Unit
) : Function0<Unit> {
    override fun invoke() {
        // This is the same sendTo call that the send button's onClick makes.
        sendTo(scope, sending, contentToShare, imageUrlToShare, snackbarHostState, onDismiss, id, name)
    }
}
