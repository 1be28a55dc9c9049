/*
 * Fills a lazy list with a group's messages, used as a LazyListScope lambda. Before each message
 * it adds a date header when that message's day differs from the previous one's. Each row gets the
 * shared reply, selection, sheet and profile state plus the id lookup map.
 */
package com.fennotro.app.ui.groupchat

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.fennotro.app.data.model.GroupMessage

internal class GroupMessagesContent(
    private val messages: MutableState<List<GroupMessage>>,
    private val replyingTo: MutableState<GroupMessage?>,
    private val selectedMessage: MutableState<GroupMessage?>,
    private val showMessageSheet: MutableState<Boolean>,
    private val myId: Int,
    private val messagesById: Map<Long, GroupMessage>,
    private val peerProfileUserId: MutableState<Int?>,
    private val onOpenInvite: (String) -> Unit,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        val msgs = messages.value
        msgs.forEachIndexed { index, msg ->
            val msgDate = groupMsgDate(msg.created_at)
            // With no predecessor, the first message is compared against an empty string.
            val prevDate = if (index > 0) groupMsgDate(msgs[index-1].created_at) else ""
            // A date header is emitted whenever the day changes between consecutive messages
            if (msgDate != prevDate) {
                // The header is keyed by its date string, so it keeps its identity across
                // recompositions.
                scope.item(key = "date-$msgDate") {
                    com.fennotro.app.ui.groupchat.GroupMessageDateHeader(msg)
                }
            }
            // Message rows are keyed by id, so their state follows the message when the list
            // changes.
            scope.item(key = msg.id) {
                com.fennotro.app.ui.groupchat.GroupMessageItem(
                    msg,
                    replyingTo,
                    selectedMessage,
                    showMessageSheet,
                    myId,
                    messagesById,
                    peerProfileUserId,
                    onOpenInvite
                )
            }
        }
    }
}
