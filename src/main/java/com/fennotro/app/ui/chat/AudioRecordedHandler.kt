/*
 * Turns a finished recording file into a pending audio message, serving as a value wherever a
 * (File) -> Unit callback is expected.
 */
package com.fennotro.app.ui.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import com.fennotro.app.data.MessageCache
import com.fennotro.app.data.model.Message
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AudioRecordedHandler(
    private val scope: CoroutineScope,
    private val replyingTo: MutableState<Message?>,
    private val context: Context,
    private val myId: Int, private val peerId: Int,
    private val cache: MessageCache,
    private val messages: MutableState<List<Message>>,
    private val flushLock: AtomicBoolean,
) : (File) -> Unit {
    override fun invoke(file: File) {
        // The reply target is read and cleared before the launch, so the next message composed is
        // not also tied to it.
        val replyId = readReplyingTo(replyingTo)?.id; writeReplyingTo(replyingTo, null)
        scope.launch { saveAudioMessage(context, file, myId, peerId, replyId, cache, messages, flushLock) }
    }
}
