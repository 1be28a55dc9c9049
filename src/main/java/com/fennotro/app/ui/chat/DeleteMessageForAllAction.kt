/*
 * Hides the message sheet, then launches deleteMessageForAllCoroutine in the caller's scope; the
 * sheet stays closed whether or not the server call succeeds.
 */
package com.fennotro.app.ui.chat

import androidx.compose.runtime.MutableState

import com.fennotro.app.data.model.Message

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DeleteMessageForAllAction(
    private val scope: CoroutineScope,
    private val showMessageSheet: MutableState<Boolean>,
    private val msg: Message,
    private val messages: MutableState<List<Message>>,
) : () -> Unit {
    override fun invoke() {
        showMessageSheet.value = false
        scope.launch { deleteMessageForAllCoroutine(msg, messages) }
    }
}
