/*
 * Applies each socket event to shared Compose state: a connect reloads the conversation list,
 * typing and recording events show a per-sender label that expires after a timeout, and new
 * messages or read receipts update the matching conversation's preview. Each sender's expiry job
 * is kept in the job map, so a newer indicator cancels the older timer before that timer can clear
 * the label.
 */
package com.fennotro.app.ui.chats

import androidx.compose.runtime.MutableState
import com.fennotro.app.data.MessageCache
import com.fennotro.app.data.model.Conversation
import com.fennotro.app.data.model.WsEvent
import com.fennotro.app.util.AppStrings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

class ConversationEventCollector(
    private val strings: AppStrings,
    private val typingJobs: MutableMap<Int, Job>,
    private val scope: CoroutineScope,
    private val cache: MessageCache,
    private val conversations: MutableState<List<Conversation>>,
    private val typingMap: MutableState<Map<Int, String>>
) : FlowCollector<WsEvent> {

    override suspend fun emit(event: WsEvent) {
        when (event) {
            is WsEvent.Connected -> loadConversations(cache, conversations)
            is WsEvent.Typing -> {
                typingMap.value = typingMap.value + (event.from to strings.typing)
                // Cancelling the earlier timer keeps it from removing a newer label; for example,
                // typing at 0 s and again at 2 s clears at 5 s, not 3 s.
                typingJobs[event.from]?.cancel()
                typingJobs[event.from] = scope.launch {
                    delay(3000)
                    typingMap.value = typingMap.value - event.from
                }
            }
            is WsEvent.Recording -> {
                // Recording labels last 5 seconds, and any pending typing timer for this sender is
                // cancelled so it cannot clear this label early.
                typingMap.value = typingMap.value + (event.from to strings.recording)
                typingJobs[event.from]?.cancel()
                typingJobs[event.from] = scope.launch {
                    delay(5000)
                    typingMap.value = typingMap.value - event.from
                }
            }
            is WsEvent.ChatMsg -> {
                // A delivered message removes the sender's indicator at once instead of waiting
                // for the timer.
                typingMap.value = typingMap.value - event.from
                typingJobs[event.from]?.cancel()
                // Either party is matched, so the row is found whether the peer sent the message
                // or this user sent it to the peer.
                val existing = conversations.value.find { it.userId == event.from || it.userId == event.to }
                if (existing != null) {
                    conversations.value = conversations.value.map {
                        if (it.userId == event.from || it.userId == event.to)
                            // Unread grows only when the peer is the sender, and lastIsRead resets
                            // to 0 because the new message has not been read yet.
                            it.copy(
                                lastMessage = event.message.content,
                                lastImageUrl = event.message.imageUrl,
                                lastAt = event.message.createdAt,
                                unread = if (event.from != it.userId) it.unread else it.unread + 1,
                                lastSenderId = event.from,
                                lastIsRead = 0
                            ) else it
                    }
                } else {
                    // With no row for this peer, the whole list is reloaded instead of building a
                    // row locally.
                    scope.launch { loadConversations(cache, conversations) }
                }
            }
            is WsEvent.Read -> {
                // The other user has read the last message
                conversations.value = conversations.value.map {
                    if (it.userId == event.from) it.copy(lastIsRead = 1) else it
                }
            }
            else -> {}
        }
    }
}
