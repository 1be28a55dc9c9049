/*
 * Sends typed text. On the calling thread it captures and clears the reply target and fixes the
 * temporary id and timestamp, then runs sendTextMessage in the scope with them.
 */
package com.fennotro.app.ui.chat

import androidx.compose.runtime.MutableState
import com.fennotro.app.data.MessageCache
import com.fennotro.app.data.model.Message
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SendTextHandler(
    private val scope: CoroutineScope,
    private val replyingTo: MutableState<Message?>,
    private val peerId: Int,
    private val myId: Int,
    private val cache: MessageCache,
    private val messages: MutableState<List<Message>>,
) : (String) -> Unit {
    override fun invoke(text: String) {
        val replyId = readReplyingTo(replyingTo)?.id; writeReplyingTo(replyingTo, null)
        val tempId = -System.currentTimeMillis()
        // Keeps the first 19 characters of the ISO-8601 UTC instant (yyyy-MM-ddTHH:mm:ss),
        // dropping fractional seconds and the Z suffix.
        val time = Instant.now().toString().take(19)
        scope.launch { sendTextMessage(peerId, text, replyId, tempId, myId, time, cache, messages) }
    }
}
