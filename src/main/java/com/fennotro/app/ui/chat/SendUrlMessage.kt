/*
 * Posts an image URL to the peer and appends the returned message unless its id is already listed.
 * A failure is not queued but shown as a snackbar.
 */
package com.fennotro.app.ui.chat

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.fennotro.app.data.api.ApiClient
import com.fennotro.app.data.api.SendMessageRequest
import com.fennotro.app.data.model.Message

internal suspend fun sendUrlMessage(
    peerId: Int, url: String, replyId: Long?,
    messages: MutableState<List<Message>>,
    snackbarHostState: SnackbarHostState,
) {
    try {
        val resp = ApiClient.api.sendPvMessage(peerId, SendMessageRequest(imageUrl = url, replyTo = replyId))
        // A response without a message leaves the list unchanged.
        val msg = resp.message ?: return
        if (readMessages(messages).any { it.id == msg.id }) return
        writeMessages(messages, readMessages(messages) + msg)
    } catch (e: Exception) {
        snackbarHostState.showSnackbar(sendErrorMessage(e))
    }
}
