/*
 * Hides the message sheet, then launches deleteMessageCoroutine in the caller's scope to delete
 * the message on this side only.
 */
package com.fennotro.app.ui.chat

import androidx.compose.runtime.MutableState

import com.fennotro.app.data.MessageCache
import com.fennotro.app.data.model.Message

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DeleteMessageAction(
    private val scope: CoroutineScope,
    private val showMessageSheet: MutableState<Boolean>,
    private val msg: Message,
    private val cache: MessageCache,
    private val peerId: Int,
    private val messages: MutableState<List<Message>>,
) : () -> Unit {
    override fun invoke() {
        showMessageSheet.value = false
        // Returns at once, so the sheet is closed even if the deletion later fails.
        scope.launch { deleteMessageCoroutine(msg, cache, peerId, messages) }
    }
}
