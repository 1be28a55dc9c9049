/*
 * Posts text to the peer and merges the server's message into the shared list and cache. If the
 * request throws, the text is kept as a pending message under the temporary id.
 */
package com.fennotro.app.ui.chat

import androidx.compose.runtime.MutableState
import com.fennotro.app.data.MessageCache
import com.fennotro.app.data.api.ApiClient
import com.fennotro.app.data.api.SendMessageRequest
import com.fennotro.app.data.model.Message

internal suspend fun sendTextMessage(
    peerId: Int, text: String, replyId: Long?, tempId: Long,
    myId: Int, time: String, cache: MessageCache,
    messages: MutableState<List<Message>>,
) {
    try {
        val resp = ApiClient.api.sendPvMessage(peerId, SendMessageRequest(content = text, replyTo = replyId))
        val msg = resp.message ?: return
        // Skips the merge if the server id is already listed, so the same message never appears
        // twice.
        if (readMessages(messages).any { it.id == msg.id }) return
        writeMessages(messages, readMessages(messages).filter { it.id != tempId } + msg)
        // Only non-pending messages are saved here; pending ones go to the cache through
        // addPending.
        cache.saveMessages(peerId, readMessages(messages).filter { !it.isPending })
    } catch (_: Exception) {
        val pending = Message(tempId, myId, null, null, peerId, text, null, time, replyTo = replyId, isPending = true)
        // A retry with the same temporary id does not add a second pending entry.
        if (readMessages(messages).any { it.id == tempId }) return
        writeMessages(messages, readMessages(messages) + pending)
        cache.addPending(peerId, pending)
    }
}
