package com.fennotro.app.ui.stories

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import com.fennotro.app.data.api.ApiClient
import com.fennotro.app.data.api.PollVoter
import com.fennotro.app.data.api.SendMessageRequest
import com.fennotro.app.data.model.Story
import com.fennotro.app.data.model.StoryViewer
import com.fennotro.app.util.fullUrl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Top-level helpers of the story viewer: reading and writing the viewer's state holders,
// sending a story reply to the server, and turning a timestamp into a short time label.

internal fun readStories(state: MutableState<List<Story>>) = state.value

internal fun readIndex(state: MutableIntState) = state.intValue

private fun writeProgress(state: MutableState<Float>, value: Float) { state.value = value }

private fun readProgress(state: MutableState<Float>) = state.value

private fun readFlag12(state: MutableState<Boolean>) = state.value

private fun writeFlag13(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun readPlayer(state: MutableState<ExoPlayer?>) = state.value

private fun readReplyText(state: MutableState<String>) = state.value

private fun writeReplyText(state: MutableState<String>, value: String) { state.value = value }

private fun readFlag21(state: MutableState<Boolean>) = state.value

private fun writeFlag22(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readFlag24(state: MutableState<Boolean>) = state.value

private fun writeReplySent(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readReplySending(state: MutableState<Boolean>) = state.value

private fun writeReplySending(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readFlag32(state: MutableState<Boolean>) = state.value

internal fun writeFlag33(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readFlag35(state: MutableState<Boolean>) = state.value

internal fun writeFlag36(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun readText38(state: MutableState<String>) = state.value

internal fun writeText39(state: MutableState<String>, value: String) { state.value = value }

private fun readFlag41(state: MutableState<Boolean>) = state.value

internal fun writeFlag42(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readFlag44(state: MutableState<Boolean>) = state.value

private fun writeFlag45(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun readViewers(state: MutableState<List<StoryViewer>>) = state.value

private fun readFlag50(state: MutableState<Boolean>) = state.value

internal fun writeFlag51(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readFlag53(state: MutableState<Boolean>) = state.value

private fun writeFlag54(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readText75(state: MutableState<String>) = state.value

private fun readFlag78(state: MutableState<Boolean>) = state.value

private fun writeFlag79(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun readVoters(state: MutableState<List<PollVoter>>) = state.value

private fun readFlag84(state: MutableState<Boolean>) = state.value

private fun writeFlag85(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun sendReply(
    target: Story?,
    scope: CoroutineScope,
    replySending: MutableState<Boolean>,
    stories: MutableState<List<Story>>,
    index: MutableIntState,
    senderId: Int,
    replyText: MutableState<String>,
    replySent: MutableState<Boolean>,
    text: String
) {
    if (text.isBlank() || readReplySending(replySending)) return
    readStories(stories).getOrNull(readIndex(index)) ?: return
    val imgUrl = target?.image_url
    val storyPreviewUrl = if (target != null && imgUrl != null) fullUrl(imgUrl) else null
    scope.launch {
        writeReplySending(replySending, true)
        try {
            val content = "${storyPreviewUrl ?: ""}${text.trim().take(500)}"
            ApiClient.api.sendPvMessage(senderId, SendMessageRequest(content))
            if (text == readReplyText(replyText)) writeReplyText(replyText, "")
            writeReplySent(replySent, true)
        } catch (_: Exception) {
        }
        writeReplySending(replySending, false)
    }
}

internal fun formatStoryTime(raw: String): String = try {
    val safe = raw.take(19)
    val fmt  = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.getDefault())
    val date = fmt.parse(safe) ?: return ""
    val diff = System.currentTimeMillis() - date.time
    when {
        diff < 3_600_000  -> "${diff / 60_000}"
        diff < 86_400_000 -> "${diff / 3_600_000}"
        else -> java.text.SimpleDateFormat("", java.util.Locale.getDefault()).format(date)
    }
} catch (_: Exception) { "" }

internal fun writeStories(state: MutableState<List<Story>>, value: List<Story>) { state.value = value }

internal fun writeIndex(state: MutableIntState, value: Int) { state.intValue = value }

private fun writePlayer(state: MutableState<ExoPlayer?>, value: ExoPlayer?) { state.value = value }

internal fun writeViewers(state: MutableState<List<StoryViewer>>, value: List<StoryViewer>) { state.value = value }

private fun writeText76(state: MutableState<String>, value: String) { state.value = value }

internal fun writeVoters(state: MutableState<List<PollVoter>>, value: List<PollVoter>) { state.value = value }
