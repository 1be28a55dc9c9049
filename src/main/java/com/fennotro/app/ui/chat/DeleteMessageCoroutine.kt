package com.fennotro.app.ui.chat

import androidx.compose.runtime.MutableState

import com.fennotro.app.data.MessageCache
import com.fennotro.app.data.api.ApiClient
import com.fennotro.app.data.model.Message

/**
 * Deletes a message for this user only, then drops it from the list and cache.
 */
internal suspend fun deleteMessageCoroutine(
    msg: Message,
    cache: MessageCache,
    peerId: Int,
    messages: MutableState<List<Message>>,
) {
    try {
        // Sent messages are deleted on the server; unsent ones only exist in the pending cache
        if (msg.id > 0) ApiClient.api.deletePvMessage(msg.id, "me")
        else cache.removePending(peerId, msg.id)
    } catch (e: Exception) {
        // Any failure skips the local removal, keeping the list matching the server or cache.
        return
    }
    try {
        messages.value = messages.value.filter { it.id != msg.id }
        // Only non-pending messages are saved, since pending ones live in the separate pending
        // cache.
        cache.saveMessages(peerId, messages.value.filter { !it.isPending })
    } catch (_: Exception) {}
}
