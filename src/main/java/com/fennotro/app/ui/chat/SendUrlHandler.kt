/*
 * Sends an image given by URL. The reply target is captured and cleared at once, and the network
 * call runs in the scope.
 */
package com.fennotro.app.ui.chat

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.fennotro.app.data.model.Message
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SendUrlHandler(
    private val scope: CoroutineScope,
    private val replyingTo: MutableState<Message?>,
    private val peerId: Int,
    private val messages: MutableState<List<Message>>,
    private val snackbarHostState: SnackbarHostState,
) : (String) -> Unit {
    override fun invoke(url: String) {
        val replyId = readReplyingTo(replyingTo)?.id; writeReplyingTo(replyingTo, null)
        scope.launch { sendUrlMessage(peerId, url, replyId, messages, snackbarHostState) }
    }
}
