/*
 * Reacts to each WebSocket event for one group by updating shared Compose state: the message list,
 * the activity banner text and the job that hides it. On connect it refetches the group's
 * messages, merges in ids not yet held in id order and marks the newest one read. Typing and
 * recording events share one hide job, so a newer banner cancels the older timer. The typing,
 * recording and read-receipt branches skip this user's own events, while delete and edit match by
 * message id alone.
 */
package com.fennotro.app.ui.groupchat

import androidx.compose.runtime.MutableState
import com.fennotro.app.data.api.ApiClient
import com.fennotro.app.data.api.MarkGroupReadRequest
import com.fennotro.app.data.model.GroupMessage
import com.fennotro.app.data.model.WsEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.FlowCollector

// ── WebSocket event collector ─────────────────────────────────────────────────

internal class WsEventCollector(
    private val groupId: Int,
    private val myId: Int,
    private val scope: CoroutineScope,
    private val messages: MutableState<List<GroupMessage>>,
    private val typingText: MutableState<String?>,
    private val typingHideJob: MutableState<Job?>,
) : FlowCollector<WsEvent> {

    override suspend fun emit(event: WsEvent) {
        when (event) {
            is WsEvent.Connected -> {
                try {
                    val resp = ApiClient.api.getGroupMessages(groupId)
                    val fresh = resp.messages ?: emptyList()
                    // A hash set keeps each lookup cheap. For example, if ids 1, 2 and 3 are held
                    // and 2, 3, 4 and 5 are fetched, the new messages are 4 and 5.
                    val existingIds = messages.value.map { it.id }.toHashSet()
                    val newMsgs = fresh.filter { it.id !in existingIds }
                    // Nothing is marked read when the fetch brings no new ids.
                    if (newMsgs.isNotEmpty()) {
                        // Sorting puts messages missed during a gap in order, so `last()` is the
                        // highest id (5 in the example above), which is sent as the read marker.
                        val merged = (messages.value + newMsgs).distinctBy { it.id }.sortedBy { it.id }
                        messages.value = merged
                        val lastId = merged.last().id
                        ApiClient.api.markGroupRead(groupId, MarkGroupReadRequest(lastId))
                    }
                } catch (e: Exception) { /* ignore */ }
            }

            is WsEvent.GroupMsg -> {
                if (event.groupId == groupId) {
                    // Deduplicate by message id
                    if (messages.value.none { it.id == event.message.id }) {
                        // The code assigns a new list instead of mutating the old one, which is
                        // what lets the MutableState register the change.
                        messages.value = messages.value + event.message
                    }
                    // Clear typing when a message arrives
                    typingText.value = null
                    // Further handling only for messages from someone else
                    if (event.message.user_id != myId) {
                        // Launching separately lets `emit` return without waiting, so the next
                        // event is collected at once.
                        scope.launch {
                            handleGroupMessage(groupId, event)
                        }
                    }
                }
            }

            is WsEvent.Typing -> {
                if (event.from != myId && event.groupId == groupId) {
                    typingText.value = "${event.displayName} está digitando..."
                    // This stops an older timer from clearing the newer banner early. For example,
                    // typing at 0s and again at 2s hides the banner at 5s, not 3s.
                    typingHideJob.value?.cancel()
                    typingHideJob.value = scope.launch {
                        delay(3000)
                        typingText.value = null
                    }
                }
            }

            is WsEvent.Recording -> {
                if (event.from != myId && event.groupId == groupId) {
                    typingText.value = "${event.displayName} está gravando áudio..."
                    typingHideJob.value?.cancel()
                    // Because this is the same job as for typing, a recording event replaces a
                    // pending typing timer and the reverse.
                    typingHideJob.value = scope.launch {
                        delay(5000)
                        typingText.value = null
                    }
                }
            }

            is WsEvent.GroupRead -> {
                if (event.groupId == groupId && event.by != myId) {
                    // One receipt from another member marks every unread message sent by this
                    // user, with no cutoff id.
                    messages.value = messages.value.map { msg ->
                        if (msg.user_id == myId && msg.is_read == 0) msg.copy(is_read = 1) else msg
                    }
                }
            }

            is WsEvent.MsgDelete -> {
                // The message is flagged rather than removed, so it keeps its place in the list.
                // There is no group check, so any matching id here is updated.
                messages.value = messages.value.map { msg ->
                    if (msg.id == event.messageId) msg.copy(is_deleted_for_all = 1) else msg
                }
            }

            is WsEvent.MsgEdit -> {
                // Another member's edit replaces the text in place; an id not in this list changes
                // nothing.
                messages.value = messages.value.map { msg ->
                    if (msg.id == event.messageId) msg.copy(content = event.content) else msg
                }
            }
            else -> { /* other events are not handled here */ }
        }
    }
}
