/*
 * Applies websocket events for one private conversation to Compose state the caller owns. New chat
 * messages are appended with no repeated ids. Typing and recording events show a peer status that
 * a timed job later clears. Read, delete and edit events rewrite matching messages. A Connected
 * event calls flushPending with the shared flushLock, then merges the server's page with confirmed
 * local messages and the cache's pending queue. Each update assigns a new list to messages rather
 * than changing the old one.
 */
package com.fennotro.app.ui.chat

import androidx.compose.runtime.MutableState
import com.fennotro.app.data.MessageCache
import com.fennotro.app.data.api.ApiClient
import com.fennotro.app.data.api.MarkReadRequest
import com.fennotro.app.data.model.Message
import com.fennotro.app.data.model.WsEvent
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.FlowCollector

class ChatEventCollector(
    private val peerId: Int,
    private val cache: MessageCache,
    private val myId: Int,
    private val scope: CoroutineScope,
    private val flushLock: AtomicBoolean,
    private val messages: MutableState<List<Message>>,
    private val peerStatusText: MutableState<String?>,
    private val statusHideJob: MutableState<Job?>
) : FlowCollector<WsEvent> {

    override suspend fun emit(event: WsEvent) {
        when (event) {
            is WsEvent.ChatMsg -> {
                // Only messages between this peer and me, in either direction, are handled;
                // anything else in this branch is ignored.
                if ((event.from == peerId && event.to == myId) ||
                    (event.from == myId && event.to == peerId)) {

                    // A message whose id is already listed is not added again, but the mark-read
                    // below still runs for the peer's messages.
                    val alreadyExists = messages.value.any { it.id == event.message.id }
                    if (!alreadyExists) {
                        // Drop pending local voice placeholders that the flush has already sent
                        val cleaned = if (event.from == myId && event.message.imageUrl != null) {
                            val queued = cache.getPending(peerId).map { it.id }.toSet()
                            messages.value.filterNot {
                                it.isPending && it.imageUrl != null && it.imageUrl.startsWith("file://") && it.id !in queued
                            }
                        } else messages.value
                        // distinctBy keeps the first occurrence, so an entry already in the list
                        // wins over the new one on an id clash.
                        messages.value = (cleaned + event.message).distinctBy { it.id }
                    }

                    if (event.from == peerId) {
                        // Launched in scope so emit does not wait on the network; failures are
                        // ignored.
                        scope.launch {
                            try { ApiClient.api.markRead(MarkReadRequest(peerId)) } catch (e: Exception) {}
                        }
                    }
                }
            }
            is WsEvent.Typing -> {
                if (event.from == peerId && event.groupId == 0) {
                    peerStatusText.value = "digitando..."
                    // Cancelling the previous job restarts the timer, so repeated typing events
                    // keep the text until 3 seconds after the last one.
                    statusHideJob.value?.cancel()
                    statusHideJob.value = scope.launch {
                        delay(3000); peerStatusText.value = null
                    }
                }
            }
            is WsEvent.Recording -> {
                if (event.from == peerId && event.groupId == 0) {
                    peerStatusText.value = "gravando áudio..."
                    statusHideJob.value?.cancel()
                    // Shares the single job slot with typing, so a recording event also cancels a
                    // running typing timer.
                    statusHideJob.value = scope.launch {
                        delay(5000); peerStatusText.value = null
                    }
                }
            }
            is WsEvent.Read -> {
                if (event.from == peerId) {
                    messages.value = messages.value.map {
                        if (it.from == myId) it.copy(isRead = 1) else it
                    }
                }
            }
            is WsEvent.MsgDelete -> {
                // Matches any message id without checking the sender; an unknown id still assigns
                // an equal, new list.
                messages.value = messages.value.map {
                    if (it.id == event.messageId) it.copy(isDeletedForAll = true) else it
                }
            }
            is WsEvent.MsgEdit -> {
                messages.value = messages.value.map {
                    if (it.id == event.messageId) it.copy(content = event.content) else it
                }
            }
            is WsEvent.Connected -> {
                // The flush finishes before the server page is fetched.
                flushPending(flushLock, cache, peerId, messages)

                try {
                    val resp = ApiClient.api.getPvMessages(peerId)
                    val serverMsgs = resp.messages ?: emptyList()
                    // An empty server page leaves both the list and the cache as they are.
                    if (serverMsgs.isNotEmpty()) {
                        val serverIds = serverMsgs.map { it.id }.toHashSet()
                        // Keep confirmed local messages the server page did not include
                        val localConfirmed = messages.value.filter {
                            !serverIds.contains(it.id) && !it.isPending
                        }
                        // Example: server ids 10, 11, 12 plus local confirmed 9 give 9, 10, 11,
                        // 12.
                        val merged = if (localConfirmed.isEmpty()) serverMsgs
                            else (serverMsgs + localConfirmed).sortedBy { it.id }

                        val pending = cache.getPending(peerId).filter { p -> merged.none { m -> m.id == p.id } }
                        val finalList = merged + pending

                        // Only id sequences are compared, so a server copy with the same ids but
                        // changed content does not replace the list.
                        if (finalList.map { it.id } != messages.value.map { it.id }) {
                            messages.value = finalList
                        }
                        // Only merged is cached; the pending entries appended above are not saved
                        // here.
                        cache.saveMessages(peerId, merged)

                        val hasUnread = serverMsgs.any { it.from == peerId }
                        if (hasUnread) ApiClient.api.markRead(MarkReadRequest(peerId))
                    }
                } catch (e: Exception) {}
            }
            else -> {}
        }
    }
}
