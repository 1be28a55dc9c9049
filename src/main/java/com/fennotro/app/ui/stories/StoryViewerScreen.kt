/*
 * Shows one user's stories full screen, one at a time. A LaunchedEffect loads the list once per
 * userId, and the current story is derived from the `stories` and `index` holders. While the
 * screen is not paused, a 50 ms loop advances `progress`: images move on a fixed timer, and videos
 * follow an ExoPlayer built per story. Reaching the end calls go(1), which moves to the next story
 * or closes the screen after the last one. The state holders are passed as objects to the
 * top-level helpers and action classes, which read and write them. Replies, reports, poll votes
 * and the viewer list each go through ApiClient from coroutines in the screen's scope.
 */
package com.fennotro.app.ui.stories

import android.view.SurfaceView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import coil.compose.AsyncImage
import com.fennotro.app.data.api.ApiClient
import com.fennotro.app.data.api.PollVoter
import com.fennotro.app.data.api.SendMessageRequest
import com.fennotro.app.data.e2e.E2EMedia
import com.fennotro.app.data.model.Story
import com.fennotro.app.data.model.StoryViewer
import com.fennotro.app.ui.components.Avatar
import com.fennotro.app.util.LocalStrings
import com.fennotro.app.util.fullUrl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Top-level helpers of the story viewer: reading and writing the viewer's state holders,
// sending a story reply to the server, and turning a timestamp into a short time label.

internal fun readStories(state: MutableState<List<Story>>) = state.value

internal fun readIndex(state: MutableIntState) = state.intValue

/**
 * `progress` is the shown fraction of the current story and is written only through this helper,
 * by go() and by the ticking effect.
 */
private fun writeProgress(state: MutableState<Float>, value: Float) { state.value = value }

private fun readProgress(state: MutableState<Float>) = state.value

internal fun readPlayer(state: MutableState<ExoPlayer?>) = state.value

private fun readReplyText(state: MutableState<String>) = state.value

private fun writeReplyText(state: MutableState<String>, value: String) { state.value = value }

private fun writeReplySent(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readReplySending(state: MutableState<Boolean>) = state.value

private fun writeReplySending(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun readViewers(state: MutableState<List<StoryViewer>>) = state.value

internal fun readVoters(state: MutableState<List<PollVoter>>) = state.value

/**
 * Posts a reply to the story as a private message. The stories and index holders are read only to
 * check that a current story still exists.
 */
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
    // Blank text, or a send already in flight, returns at once, so pressing the button twice
    // cannot post twice.
    if (text.isBlank() || readReplySending(replySending)) return
    // An index past the end of the list, including an empty list, aborts the send.
    readStories(stories).getOrNull(readIndex(index)) ?: return
    val imgUrl = target?.image_url
    // A preview URL is added only when the target story has an image_url and fullUrl turns it into
    // a non-null value.
    val storyPreviewUrl = if (target != null && imgUrl != null) fullUrl(imgUrl) else null
    scope.launch {
        writeReplySending(replySending, true)
        try {
            // The message is the preview URL plus a newline, then the trimmed text cut to 500
            // characters. For example, "  hi " with no preview becomes just "hi".
            val content = "${storyPreviewUrl?.let { "$it\n" } ?: ""}${text.trim().take(500)}"
            // The message goes to the id passed as senderId, which the screen fills with its own
            // userId, the owner of the stories shown.
            ApiClient.api.sendPvMessage(senderId, SendMessageRequest(content))
            // The field is cleared only if it still holds the text that was sent, so anything
            // typed while the request ran is kept.
            if (text == readReplyText(replyText)) writeReplyText(replyText, "")
            writeReplySent(replySent, true)
        } catch (_: Exception) {
        }
        // This runs after both success and failure, so the button is re-enabled either way. A
        // failure leaves replySent unchanged and shows nothing.
        writeReplySending(replySending, false)
    }
}

/**
 * Only the first 19 characters, "yyyy-MM-ddTHH:mm:ss", are parsed, in the device's default zone.
 * For example, 45 minutes ago gives "45m", and 90 minutes ago (5_400_000 ms) gives "1h". A day or
 * more gives the day and month, and any parse error gives "".
 */
internal fun formatStoryTime(raw: String): String = try {
    val safe = raw.take(19)
    val fmt  = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.getDefault())
    val date = fmt.parse(safe) ?: return ""
    val diff = System.currentTimeMillis() - date.time
    when {
        diff < 3_600_000  -> "${diff / 60_000}m"
        diff < 86_400_000 -> "${diff / 3_600_000}h"
        else -> java.text.SimpleDateFormat("dd/MM", java.util.Locale.getDefault()).format(date)
    }
} catch (_: Exception) { "" }

internal fun writeStories(state: MutableState<List<Story>>, value: List<Story>) { state.value = value }

internal fun writeIndex(state: MutableIntState, value: Int) { state.intValue = value }

private fun writePlayer(state: MutableState<ExoPlayer?>, value: ExoPlayer?) { state.value = value }

internal fun writeViewers(state: MutableState<List<StoryViewer>>, value: List<StoryViewer>) { state.value = value }

internal fun writeVoters(state: MutableState<List<PollVoter>>, value: List<PollVoter>) { state.value = value }

internal fun setShowReportDialog(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun setReportSent(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal fun setReportReason(state: MutableState<String>, value: String) { state.value = value }

internal fun getReportReason(state: MutableState<String>) = state.value

/** Reads the "\u0002poll\u0002question\u0002opt1\u0002opt2…" caption that StoryPollPublishAction sends. */
internal fun parseStoryPoll(caption: String?): StoryPoll? {
    val f = caption?.split("\u0002") ?: return null
    // Fewer than four fields means no option at all, so the caption is not a poll.
    if (f.size < 4 || f[0].isNotEmpty() || f[1] != "poll") return null
    // Every field after the question is an option, so a single option is still accepted.
    return StoryPoll(f[2], f.drop(3))
}

/**
 * E2E metadata is checked first, then the extension of the path before any query. For example,
 * "clip.MP4?x=1" yields "mp4" and counts as video.
 */
private fun isVideoStory(url: String): Boolean =
    E2EMedia.meta(url)?.kind == "video" ||
        url.substringBefore('?').substringAfterLast('.', "").lowercase() in setOf("mp4", "mov", "webm", "3gp", "mkv")

/**
 * With the 50 ms tick below, an image takes 100 ticks.
 */
private const val IMAGE_STORY_MS = 5_000L

/**
 * The first value of each pair is what reportReason holds, and the second is the label shown.
 * reportReason starts at the first key.
 */
private val REPORT_REASONS = listOf("spam" to "Spam", "nudity" to "Nudez", "violence" to "Violência",
    "harassment" to "Assédio", "other" to "Outro")

/**
 * Full-screen viewer of one user's stories: tap the left third to go back and the rest to go on,
 * each shown 5 s (videos until they end). Other people's stories are counted as viewed once each
 * and can be answered, reported and voted on; on one's own stories the eye shows who viewed them.
 */
@Composable
fun StoryViewerScreen(
    userId: Int,
    userName: String,
    userAvatar: String?,
    isOwner: Boolean = false,
    onClose: () -> Unit,
) {
    val strings = LocalStrings.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // These are kept as holder objects, not delegated vars, so they can be handed to the top-level
    // helpers and action objects that read and write them.
    val stories = remember { mutableStateOf<List<Story>>(emptyList()) }
    val index = remember { mutableIntStateOf(0) }
    var loading by remember { mutableStateOf(true) }
    // `own` starts from the isOwner argument and can become true once the server reports isOwn.
    var own by remember { mutableStateOf(isOwner) }
    val progress = remember { mutableStateOf(0f) }
    val player = remember { mutableStateOf<ExoPlayer?>(null) }
    val replyText = remember { mutableStateOf("") }
    val replySending = remember { mutableStateOf(false) }
    val replySent = remember { mutableStateOf(false) }
    val showReportDialog = remember { mutableStateOf(false) }
    val reportReason = remember { mutableStateOf(REPORT_REASONS[0].first) }
    val reportSent = remember { mutableStateOf(false) }
    val showViewers = remember { mutableStateOf(false) }
    val viewers = remember { mutableStateOf<List<StoryViewer>>(emptyList()) }
    val voters = remember { mutableStateOf<List<PollVoter>>(emptyList()) }
    // A plain remembered set, not Compose state, so adding to it never recomposes. Each story id
    // is counted at most once for as long as the screen stays composed.
    val counted = remember { HashSet<Int>() }

    // Keyed on userId. A failed fetch leaves the list empty, and loading ends in both cases, so an
    // error shows the no-stories text.
    LaunchedEffect(userId) {
        try {
            val r = ApiClient.api.getStories(userId)
            writeStories(stories, r.stories ?: emptyList())
            own = isOwner || r.isOwn
        } catch (_: Exception) {}
        loading = false
    }
    BackHandler(onBack = onClose)

    // Progress is reset before moving. Going back from the first story clamps to index 0; the
    // story id does not change, so the running timer simply restarts the bar from zero.
    fun go(delta: Int) {
        val next = readIndex(index) + delta
        writeProgress(progress, 0f)
        if (next >= readStories(stories).size) onClose() else writeIndex(index, next.coerceAtLeast(0))
    }

    // Recomputed on every recomposition. It is null while loading, when the list is empty, or if
    // the index is out of range.
    val story = readStories(stories).getOrNull(readIndex(index))
    val video = story != null && isVideoStory(story.image_url)
    val poll = parseStoryPoll(story?.caption)
    // Typing any reply text pauses playback, as do both dialogs.
    val paused = showReportDialog.value || showViewers.value || replyText.value.isNotEmpty()

    LaunchedEffect(story?.id) {
        val st = story ?: return@LaunchedEffect
        // The view is counted only on other people's stories and only the first time each id comes
        // up.
        if (!own && counted.add(st.id)) StoryViewCounter(st).count()
        // Votes are cleared before any fetch, so the previous story's counts never show under a
        // new poll.
        writeVoters(voters, emptyList())
        if (poll != null) try {
            writeVoters(voters, ApiClient.api.getPollVotes("story", st.id.toLong()).votes ?: emptyList())
        } catch (_: Exception) {}
    }
    // Images run on a timer; a video drives the bar from its own position and ends itself.
    LaunchedEffect(story?.id, paused) {
        // The effect restarts when paused flips. Pausing cancels the loop, and since progress is
        // not reset, an image resumes from where it stopped.
        if (story == null || paused) return@LaunchedEffect
        while (readProgress(progress) < 1f) {
            delay(50)
            val p = readPlayer(player)
            // An image gains 50 / 5000 = 0.01 per tick. A video uses position / duration and stays
            // 0 until the player reports a positive duration.
            writeProgress(progress, if (!video) readProgress(progress) + 50f / IMAGE_STORY_MS
                else if (p != null && p.duration > 0) p.currentPosition.toFloat() / p.duration else 0f)
        }
        // Reaching 1 advances, and on the last story go(1) calls onClose.
        go(1)
    }
    LaunchedEffect(story?.id) {
        // The old player is dropped from the holder first, so an image story never shows a stale
        // player.
        player.value = null
        val url = story?.image_url?.takeIf { video } ?: return@LaunchedEffect
        // VideoUrlResolver runs off the main thread, and fullUrl is the fallback. If both give
        // null, no player is built.
        val source = withContext(Dispatchers.IO) { VideoUrlResolver(url).resolve() } ?: fullUrl(url) ?: return@LaunchedEffect
        player.value = ExoPlayer.Builder(context).build().apply {
            setMediaItem(MediaItem.fromUri(source))
            prepare()
            playWhenReady = true
        }
    }
    // The DisposableEffectResult comes from VideoPlayerDisposable over the player holder. It runs
    // when the story id changes or the screen leaves composition.
    DisposableEffect(story?.id) { VideoPlayerDisposable(player) }
    // This runs on every recomposition, keeping the player's play state in step with `paused`.
    readPlayer(player)?.playWhenReady = !paused

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // With no story, a spinner shows while loading; after loading, the no-stories text shows.
        if (story == null) {
            if (loading) CircularProgressIndicator(Modifier.align(Alignment.Center), color = Color.White)
            else Text(strings.noStories, color = Color.White, modifier = Modifier.align(Alignment.Center))
        } else if (video) {
            // The update block runs again when the player holder changes, so the surface is
            // attached once the player exists.
            AndroidView(
                factory = { SurfaceView(it) },
                update = { readPlayer(player)?.setVideoSurfaceView(it) },
                modifier = Modifier.fillMaxSize(),
            )
        } else {
            // Keyed on the URL. E2E media is turned into a local file on the IO dispatcher, and
            // the model stays null until that finishes.
            val model by produceState<Any?>(null, story.image_url) {
                value = if (E2EMedia.isE2E(story.image_url)) withContext(Dispatchers.IO) { E2EMedia.localFile(story.image_url) }
                    else fullUrl(story.image_url)
            }
            AsyncImage(model = model, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
        }
        // Drawn after the media and before the top and bottom overlays, so the tap zones cover the
        // picture but sit under the buttons. The 1:2 weights split the width into thirds.
        Row(Modifier.fillMaxSize()) {
            Box(Modifier.weight(1f).fillMaxHeight().clickable { go(-1) }.semantics { contentDescription = "Anterior" })
            Box(Modifier.weight(2f).fillMaxHeight().clickable { go(1) }.semantics { contentDescription = "Próximo" })
        }
        Column(Modifier.fillMaxWidth().align(Alignment.TopCenter).padding(8.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // There is one bar per story: earlier ones are full, the current one follows
                // progress, and later ones are empty.
                readStories(stories).forEachIndexed { i, _ ->
                    val p = when { i < readIndex(index) -> 1f; i == readIndex(index) -> readProgress(progress); else -> 0f }
                    LinearProgressIndicator(progress = { p }, modifier = Modifier.weight(1f).height(3.dp),
                        color = Color.White, trackColor = Color.White.copy(alpha = 0.3f))
                }
            }
            Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Avatar(userAvatar, name = userName, size = 36.dp)
                Spacer(Modifier.width(8.dp))
                Column(Modifier.weight(1f)) {
                    Text(userName, color = Color.White, fontWeight = FontWeight.SemiBold)
                    story?.let { Text(formatStoryTime(it.created_at), color = Color.White.copy(alpha = 0.7f), fontSize = 12.sp) }
                }
                // The dialog opens at once and the list fills when the request returns. A failed
                // request leaves the list as it was.
                if (story != null && own) IconButton(onClick = {
                    showViewers.value = true
                    scope.launch {
                        try { writeViewers(viewers, ApiClient.api.getStoryViewers(story.id).viewers ?: emptyList()) } catch (_: Exception) {}
                    }
                }) { Icon(Icons.Default.Visibility, "Visualizações", tint = Color.White) }
                // Reporting is offered only on stories the user does not own.
                if (story != null && !own) IconButton(onClick = { setShowReportDialog(showReportDialog, true) }) {
                    Icon(Icons.Default.Flag, "Denunciar", tint = Color.White)
                }
                IconButton(onClick = onClose) { Icon(Icons.Default.Close, "Fechar", tint = Color.White) }
            }
        }
        Column(Modifier.fillMaxWidth().align(Alignment.BottomCenter).padding(12.dp)) {
            // A poll takes the place of the caption. Each option's count is the number of fetched
            // voters who chose it.
            if (story != null && poll != null) {
                Column(Modifier.fillMaxWidth().background(Color.Black.copy(alpha = 0.6f), RoundedCornerShape(12.dp)).padding(12.dp)) {
                    Text(poll.question, color = Color.White, fontWeight = FontWeight.Bold, fontSize = 18.sp)
                    val votes = readVoters(voters)
                    // Each click launches PollVoteSubmitter with the story id, the chosen option
                    // and the voters holder.
                    poll.options.forEach { opt ->
                        OutlinedButton(
                            onClick = { scope.launch { PollVoteSubmitter(story.id, opt, voters).submit() } },
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text("$opt · ${votes.count { it.option == opt }}", color = Color.White) }
                    }
                    votes.forEach { Text("${it.display_name}: ${it.option}", color = Color.White.copy(alpha = 0.8f), fontSize = 12.sp) }
                }
            } else if (!story?.caption.isNullOrBlank()) {
                // The isNullOrBlank check above guarantees that both story and caption are
                // non-null here.
                Text(story!!.caption!!, color = Color.White, modifier = Modifier.fillMaxWidth()
                    .background(Color.Black.copy(alpha = 0.5f), RoundedCornerShape(8.dp)).padding(8.dp))
            }
            if (story != null && !own) {
                // The confirmation stays until the field is edited, because onValueChange clears
                // replySent.
                if (replySent.value) Text("Resposta enviada", color = Color.White, fontSize = 12.sp)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        value = readReplyText(replyText),
                        onValueChange = { writeReplyText(replyText, it); writeReplySent(replySent, false) },
                        placeholder = { Text("Responder…") },
                        singleLine = true,
                        modifier = Modifier.weight(1f),
                    )
                    // The button is disabled while a send is running, and the current field text
                    // is passed as the message.
                    IconButton(
                        enabled = !readReplySending(replySending),
                        onClick = { sendReply(story, scope, replySending, stories, index, userId, replyText, replySent, readReplyText(replyText)) },
                    ) { Icon(Icons.AutoMirrored.Filled.Send, "Enviar", tint = Color.White) }
                }
            }
        }
    }

    // Once reportSent is true, the same dialog shows the thank-you text and an OK button instead
    // of the reason list.
    if (showReportDialog.value) {
        AlertDialog(
            onDismissRequest = DismissReportDialogAction(showReportDialog),
            title = { Text("Denunciar story") },
            text = {
                if (reportSent.value) Text("Denúncia enviada. Obrigado!")
                else Column {
                    // Clicking the row or its radio button both set the same key in reportReason.
                    REPORT_REASONS.forEach { (key, label) ->
                        Row(Modifier.fillMaxWidth().clickable(onClick = ReportReasonPicker(key, reportReason)),
                            verticalAlignment = Alignment.CenterVertically) {
                            RadioButton(getReportReason(reportReason) == key, onClick = ReportReasonSelector(key, reportReason))
                            Text(label)
                        }
                    }
                }
            },
            confirmButton = {
                if (reportSent.value) TextButton(onClick = CloseReportDialogAction(showReportDialog, reportSent)) { Text("OK") }
                else TextButton(onClick = ReportStoryAction(scope, stories, index, reportReason, reportSent)) { Text("Enviar") }
            },
            dismissButton = {
                if (!reportSent.value) TextButton(onClick = DismissReportDialogAction(showReportDialog)) { Text("Cancelar") }
            },
        )
    }
    // The title shows the count of fetched viewers, and an empty list shows a placeholder line.
    if (showViewers.value) {
        val list = readViewers(viewers)
        AlertDialog(
            onDismissRequest = { showViewers.value = false },
            title = { Text("Visualizações (${list.size})") },
            text = {
                Column {
                    if (list.isEmpty()) Text("Ninguém viu ainda")
                    list.forEach { v ->
                        Row(Modifier.padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                            Avatar(v.avatar_url, name = v.display_name, size = 32.dp)
                            Spacer(Modifier.width(8.dp))
                            Text(v.display_name, Modifier.weight(1f))
                            // A missing viewed_at becomes "", which fails to parse, so no time is
                            // shown.
                            Text(formatStoryTime(v.viewed_at ?: ""), fontSize = 12.sp)
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { showViewers.value = false }) { Text("Fechar") } },
        )
    }
}
