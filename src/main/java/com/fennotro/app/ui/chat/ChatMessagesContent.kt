/*
 * Builds the rows of a chat's lazy list: a fixed encryption notice first, then each message in
 * list order, with a date separator before a message whose date label has not yet appeared. The
 * class is itself a LazyListScope builder, so it can be passed straight as list content. The state
 * holders are handed unchanged to every ChatMessageItem, which shares reply, selection and sheet
 * state with the rest of the chat screen.
 */
package com.fennotro.app.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.fennotro.app.data.model.Message

internal class ChatMessagesContent(
    private val messages: MutableState<List<Message>>,
    private val replyingTo: MutableState<Message?>,
    private val selectedMessage: MutableState<Message?>,
    private val showMessageSheet: MutableState<Boolean>,
    private val myId: Int,
    private val messagesById: Map<Long, Message>,
    private val peerName: String,
    private val peerAvatar: String?,
    private val onNavigateToGroup: ((String) -> Unit)?
) : (LazyListScope) -> Unit {

    override operator fun invoke(lazyListScope: LazyListScope) {
                                lazyListScope.item(key = "e2e-notice") {
                                    Row(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .padding(vertical = 8.dp),
                                        horizontalArrangement = Arrangement.Center
                                    ) {
                                        Text(
                                            text = "\uD83D\uDD12 Mensagens protegidas com criptografia de ponta a ponta",
                                            style = MaterialTheme.typography.bodySmall,
                                            color = MaterialTheme.colorScheme.onSurfaceVariant
                                        )
                                    }
                                }
                                // Tracks every label already emitted, not only the previous one,
                                // so each separator key is unique; for dates labelled A, B, A the
                                // third message gets no second "sep-A" item.
                                val emittedLabels = HashSet<String>()
                                // Last date label for which a separator was emitted
                                var lastSep = ""
                                // Duplicate ids are dropped, keeping the first occurrence, because
                                // msg.id becomes the item key and lazy lists reject repeated keys.
                                messages.value.distinctBy { it.id }.forEach { msg ->
                                    val sep = com.fennotro.app.ui.chat.msgDateLabel(msg.createdAt)
                                    // The label is added to the set only when it differs from the
                                    // previous one, since the check stops once the first condition
                                    // is false.
                                    if (sep != lastSep && emittedLabels.add(sep)) {
                                        // The "sep-" prefix keeps separator keys apart from the
                                        // "e2e-notice" key.
                                        lazyListScope.item(key = "sep-$sep") {
                                            DateSeparator(label = sep)
                                        }
                                        lastSep = sep
                                    }
                                    lazyListScope.item(key = msg.id) {
                                        ChatMessageItem(msg, replyingTo, selectedMessage, showMessageSheet, myId, messagesById, peerName, peerAvatar, onNavigateToGroup)
                                    }
                                }
    }
}
