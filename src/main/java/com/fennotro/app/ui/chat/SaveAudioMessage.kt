/*
 * Queues a recorded audio file for sending. It copies the recording into the app's pending_audio
 * folder and adds a pending message that points at the queued file to the shared list and the
 * cache. It then calls flushPending with the shared flushLock.
 */
package com.fennotro.app.ui.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import com.fennotro.app.data.MessageCache
import com.fennotro.app.data.model.Message
import java.io.File
import java.time.Instant
import java.util.concurrent.atomic.AtomicBoolean

internal suspend fun saveAudioMessage(
    context: Context, file: File,
    myId: Int, peerId: Int, replyId: Long?,
    cache: MessageCache,
    messages: MutableState<List<Message>>,
    flushLock: AtomicBoolean,
) {
    val pendingDir = File(context.filesDir, "pending_audio").apply { mkdirs() }
    // Named by the current millisecond time; overwrite = true lets a copy replace an existing file
    // of the same name.
    val dest = File(pendingDir, "${System.currentTimeMillis()}.m4a")
    // If the copy fails, the pending message points at the recording itself, which is kept.
    val queued = try { file.copyTo(dest, overwrite = true) } catch (_: Exception) { dest.delete(); file }
    // The recording is deleted only once its copy is made.
    if (queued == dest) file.delete()
    // The local id is the negative of the current time in milliseconds, and the insert below is
    // skipped if a message with that id is already listed.
    val tempId = -System.currentTimeMillis()
    val time = Instant.now().toString().take(19)
    // The text field is null and the file URI takes the media slot.
    val pending = Message(tempId, myId, null, null, peerId, null, "file://${queued.absolutePath}", time, replyTo = replyId, isPending = true)
    if (readMessages(messages).none { it.id == tempId }) {
        writeMessages(messages, readMessages(messages) + pending)
        cache.addPending(peerId, pending)
    }
    flushPending(flushLock, cache, peerId, messages)
}
