/*
 * Marks a message as the reply target by storing it in shared state, replacing any message chosen
 * before.
 */
package com.fennotro.app.ui.groupchat

import androidx.compose.runtime.MutableState
import com.fennotro.app.data.model.GroupMessage

internal class ReplyToMessageAction(
    private val msg: GroupMessage,
    private val replyingTo: MutableState<GroupMessage?>,
) : () -> Unit {
    override fun invoke() {
        replyingTo.value = msg
    }
}
