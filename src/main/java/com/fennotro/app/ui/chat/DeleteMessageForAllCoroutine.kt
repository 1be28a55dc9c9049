/*
 * Deletes a message for everyone on the server and, only if that succeeds, flags it in the shown
 * list.
 */
package com.fennotro.app.ui.chat

import androidx.compose.runtime.MutableState

import com.fennotro.app.data.api.ApiClient
import com.fennotro.app.data.model.Message

internal suspend fun deleteMessageForAllCoroutine(
    msg: Message,
    messages: MutableState<List<Message>>,
) {
    try {
        ApiClient.api.deletePvMessage(msg.id, "all")
    } catch (e: Exception) {
        return
    }
    try {
        messages.value = messages.value.map {
            // The entry is kept and flagged rather than removed.
            if (it.id == msg.id) it.copy(isDeletedForAll = true) else it
        }
    } catch (_: Exception) {}
}
