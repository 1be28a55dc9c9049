/*
 * Closes the message sheet and sets the shared reply target to this message, replacing any earlier
 * target.
 */
package com.fennotro.app.ui.chat

import androidx.compose.runtime.MutableState

import com.fennotro.app.data.model.Message

internal class ReplyToMessage(
    private val msg: Message,
    private val showMessageSheet: MutableState<Boolean>,
    private val replyingTo: MutableState<Message?>,
) : () -> Unit {
    override fun invoke() {
        showMessageSheet.value = false
        replyingTo.value = msg
    }
}
