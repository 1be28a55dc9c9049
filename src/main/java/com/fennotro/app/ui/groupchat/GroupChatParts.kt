/*
 * Helpers for the group chat screen: message rows and day separators, the swipe-to-reply wrapper,
 * media uploads, small state setters and the label and icon factories for the overflow menu.
 * Creation timestamps are parsed by trying several UTC patterns in turn, then turned into a day
 * key in the device zone, which both the day grouping and the separator label use. Each chat-media
 * upload reads its source, posts it as a multipart part, and hands the returned url to
 * sendGroupMedia, which posts the message and appends the server's copy to the shared messages
 * state. Uploads end quietly when the source cannot be opened or the server returns no url; errors
 * from the API calls are not caught here and reach the caller.
 */
package com.fennotro.app.ui.groupchat

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.automirrored.filled.Reply
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fennotro.app.data.api.ApiClient
import com.fennotro.app.data.api.GroupMember
import com.fennotro.app.data.api.SearchUser
import com.fennotro.app.data.api.SendMessageRequest
import com.fennotro.app.data.model.GroupMessage
import com.fennotro.app.data.model.WsEvent
import com.fennotro.app.ui.theme.fennotroBlue
import com.fennotro.app.util.uriRequestBody
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

// ── Message rows ────────────────────────────────────────────────────────────────

@Composable
internal fun GroupMessageItem(
    msg: GroupMessage,
    replyingTo: MutableState<GroupMessage?>,
    selectedMessage: MutableState<GroupMessage?>,
    showMessageSheet: MutableState<Boolean>,
    myId: Int,
    messagesById: Map<Long, GroupMessage>,
    peerProfileUserId: MutableState<Int?>,
    onOpenInvite: (String) -> Unit,
) {
    // Builds the row helper from all the shared state and invokes it at once, so this composable
    // keeps no state of its own.
    GroupChatScreenItem(msg, replyingTo, selectedMessage, showMessageSheet, myId, messagesById, peerProfileUserId, onOpenInvite)()
}

/**
 * Same pattern as the message row: the separator helper is built from the message and invoked in
 * place.
 */
@Composable
internal fun GroupMessageDateHeader(msg: GroupMessage) { GroupDateSeparatorItem(msg)() }

/**
 * Tries each pattern in order and returns the first that parses. The patterns are strict
 * (non-lenient) and read in UTC, so a trailing 'Z' and a value with no zone both mean UTC.
 * DateFormat.parse(String) may accept a prefix of its input, so the millisecond form is tried
 * before the shorter ones. The input is trimmed first, and null comes back only when every pattern
 * throws.
 */
private fun parseGroupDate(raw: String): Date? {
    val utc = TimeZone.getTimeZone("UTC")
    for (p in listOf("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss")) {
        try {
            // If parse gives no date instead of throwing, the elvis continue moves on to the next
            // pattern.
            return SimpleDateFormat(p, Locale.US).apply { isLenient = false; timeZone = utc }.parse(raw.trim()) ?: continue
        } catch (_: Exception) {}
    }
    return null
}

/** Day key ("yyyy-MM-dd", device zone) that groups messages; unparsable input keeps its own text. */
internal fun groupMsgDate(createdAt: String): String =
    parseGroupDate(createdAt)?.let { SimpleDateFormat("yyyy-MM-dd", Locale.US).format(it) } ?: createdAt

/** Day chip: "Hoje", "Ontem" or dd/MM/yyyy. */
@Composable
internal fun GroupDateSeparator(createdAt: String) {
    // day is the device-zone key, or the raw text when it cannot be parsed; today and yesterday
    // are formatted the same way, so a plain string match picks the label.
    val day = groupMsgDate(createdAt)
    val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    val label = when (day) {
        fmt.format(Date()) -> "Hoje"
        // Yesterday is now minus 24 hours (86,400,000 ms), formatted as a day key; for example, a
        // message sent at 23:10 on the previous local day matches it.
        fmt.format(Date(System.currentTimeMillis() - 86_400_000)) -> "Ontem"
        else -> parseGroupDate(createdAt)?.let { SimpleDateFormat("dd/MM/yyyy", Locale("pt", "BR")).format(it) } ?: day
    }
    Box(Modifier.fillMaxWidth().padding(vertical = 8.dp), contentAlignment = Alignment.Center) {
        Text(
            label, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
            modifier = Modifier.background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(10.dp))
                .padding(horizontal = 10.dp, vertical = 3.dp),
        )
    }
}

/** Swipe right past the trigger to reply; the reply icon fades in with the drag. */
@Composable
internal fun GroupSwipeToReply(onReply: () -> Unit, content: @Composable () -> Unit) {
    // Horizontal drag in pixels. It is shared by the drag, release and cancel actions and read by
    // the icon alpha and the content offset.
    val swipeOffset = remember { mutableStateOf(0f) }
    val triggered = remember { mutableStateOf(false) }
    val haptic = LocalHapticFeedback.current
    // 72 dp converted to pixels at the current density; the drag and release actions both get it
    // as the reply trigger.
    val triggerPx = with(LocalDensity.current) { 72.dp.toPx() }
    Box(
        Modifier.fillMaxWidth().pointerInput(onReply) {
            detectHorizontalDragGestures(
                onDragEnd = SwipeReleaseAction(triggerPx, triggered, haptic, onReply, swipeOffset),
                onDragCancel = SwipeResetAction(triggered, swipeOffset),
                onHorizontalDrag = SwipeDragAction(triggerPx, swipeOffset),
            )
        },
    ) {
        // The icon appears only after 8 px of drag. Its alpha is the drag's share of the trigger,
        // so a drag of half of 72 dp gives 0.5, and anything past the trigger stays at 1.
        if (swipeOffset.value > 8f) {
            Icon(
                Icons.AutoMirrored.Filled.Reply, contentDescription = null,
                tint = fennotroBlue.copy(alpha = (swipeOffset.value / triggerPx).coerceIn(0f, 1f)),
                modifier = Modifier.align(Alignment.CenterStart).padding(start = 8.dp).size(24.dp),
            )
        }
        // The offset is read in the layout phase through the lambda form and truncated to whole
        // pixels; only x moves.
        Box(Modifier.offset { IntOffset(swipeOffset.value.toInt(), 0) }) { content() }
    }
}

internal suspend fun PointerInputScope.groupMessageGestures(
    haptic: HapticFeedback,
    msg: GroupMessage,
    selectedMessage: MutableState<GroupMessage?>,
    showMessageSheet: MutableState<Boolean>,
) {
    // Builds the long-press gesture from the haptic handle, the message and the sheet state, then
    // runs its invoke with that object as receiver inside this pointer scope.
    with(HapticLongPressGesture(haptic, msg, selectedMessage, showMessageSheet)) { invoke() }
}

/**
 * Builds the profile opener from the message and the profile-id state and invokes it once.
 */
internal fun openPeerProfile(msg: GroupMessage, peerProfileUserId: MutableState<Int?>) = PeerProfileOpen(msg, peerProfileUserId)()

/** A message from someone else while the chat is open is read at once. */
internal suspend fun handleGroupMessage(groupId: Int, event: WsEvent.GroupMsg) = GroupReadMarker(groupId, event).markRead()

// ── Uploads ─────────────────────────────────────────────────────────────────────

/** Uploads the group photo or cover ([field] "photo"/"cover") and shows the returned url. */
internal suspend fun uploadGroupPhoto(
    context: Context,
    groupId: Int,
    groupAvatarUrl: MutableState<String?>,
    groupCoverUrl: MutableState<String?>,
    uri: Uri,
    field: String,
) {
    // The mime falls back to image/jpeg when the resolver has none. The whole file is read into
    // memory, and a stream that cannot be opened ends the call with no request.
    val mime = context.contentResolver.getType(uri) ?: "image/jpeg"
    val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return
    // The file name is "$field.jpg" whatever the mime, for example cover.jpg; the field value also
    // goes as its own text/plain part.
    val filePart = MultipartBody.Part.createFormData("file", "$field.jpg", bytes.toRequestBody(mime.toMediaTypeOrNull()))
    val res = ApiClient.api.uploadGroupPhoto(groupId, field.toRequestBody("text/plain".toMediaTypeOrNull()), filePart)
    val url = res.url ?: return
    // Only "cover" updates the cover state; any other field value updates the avatar.
    if (field == "cover") groupCoverUrl.value = url else groupAvatarUrl.value = url
}

/** Sends [url] as a group message with [caption]; the server's copy is appended once. */
private suspend fun sendGroupMedia(groupId: Int, messages: MutableState<List<GroupMessage>>, url: String, caption: String) {
    // A blank caption is sent as null content; a response without a message ends the call.
    val msg = ApiClient.api.sendGroupMessage(groupId, SendMessageRequest(caption.ifBlank { null }, url)).message ?: return
    // The message is appended only if no entry with the same id is present, so the list keeps one
    // copy per id.
    if (messages.value.none { it.id == msg.id }) messages.value = messages.value + msg
}

internal suspend fun uploadBitmapImage(groupId: Int, messages: MutableState<List<GroupMessage>>, bitmap: Bitmap, caption: String) {
    val out = ByteArrayOutputStream()
    // Compressed to JPEG at quality 90 in memory, then sent under the "image" part name.
    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
    val part = MultipartBody.Part.createFormData("image", "image.jpg", out.toByteArray().toRequestBody("image/jpeg".toMediaTypeOrNull()))
    val url = ApiClient.api.sendGroupImage(groupId, part).url ?: return
    sendGroupMedia(groupId, messages, url, caption)
}

internal suspend fun uploadImageUri(context: Context, groupId: Int, messages: MutableState<List<GroupMessage>>, uri: Uri, caption: String) {
    // The mime falls back to image/jpeg, and a stream that cannot be opened ends the call with
    // nothing sent.
    val mime = context.contentResolver.getType(uri) ?: "image/jpeg"
    val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return
    // Only a gif mime keeps a .gif name; any other image is named image.jpg but is sent with its
    // own mime.
    val name = if (mime.contains("gif")) "image.gif" else "image.jpg"
    val part = MultipartBody.Part.createFormData("image", name, bytes.toRequestBody(mime.toMediaTypeOrNull()))
    val url = ApiClient.api.sendGroupImage(groupId, part).url ?: return
    sendGroupMedia(groupId, messages, url, caption)
}

internal suspend fun uploadVideoUri(context: Context, groupId: Int, messages: MutableState<List<GroupMessage>>, uri: Uri, caption: String) {
    val mime = context.contentResolver.getType(uri) ?: "video/mp4"
    // The extension comes from the mime: video/quicktime gives mov, video/3gpp gives 3gp, and
    // anything unmatched, including the video/mp4 fallback, gives mp4.
    val ext = when { mime.contains("webm") -> "webm"; mime.contains("quicktime") -> "mov"; mime.contains("3gp") -> "3gp"; else -> "mp4" }
    // First frame as the thumbnail; an empty part goes when it cannot be read.
    val thumb = try {
        val r = MediaMetadataRetriever()
        r.setDataSource(context, uri)
        // Takes the frame at the sync point nearest time 0, compressed at quality 80. A null frame
        // leaves the stream empty, so the thumbnail part is empty in that case too.
        val bmp = r.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
        r.release()
        ByteArrayOutputStream().also { bmp?.compress(Bitmap.CompressFormat.JPEG, 80, it) }.toByteArray()
    } catch (_: Exception) { ByteArray(0) }
    val thumbPart = MultipartBody.Part.createFormData("thumbnail", "thumb.jpg", thumb.toRequestBody("image/jpeg".toMediaTypeOrNull()))
    // The video body comes from uriRequestBody with the resolved mime, while the thumbnail is
    // built from bytes already in memory.
    val videoPart = MultipartBody.Part.createFormData("video", "video.$ext", context.uriRequestBody(uri, mime))
    val url = ApiClient.api.sendGroupVideo(groupId, videoPart, thumbPart).url ?: return
    sendGroupMedia(groupId, messages, url, caption)
}

/** Groups have no document endpoint: the file goes up through the document upload without a peer. */
internal suspend fun uploadDocumentUri(context: Context, groupId: Int, messages: MutableState<List<GroupMessage>>, uri: Uri, caption: String) {
    val mime = context.contentResolver.getType(uri) ?: "application/octet-stream"
    // The name is the text after the last '/' of the uri's last segment, so a segment
    // "primary:Download/report.pdf" gives report.pdf; with no segment the name is "documento".
    val name = uri.lastPathSegment?.substringAfterLast('/') ?: "documento"
    val part = MultipartBody.Part.createFormData("document", name, context.uriRequestBody(uri, mime))
    val url = ApiClient.api.uploadPvDocument(part).url ?: return
    sendGroupMedia(groupId, messages, url, caption)
}

// ── State accessors (members sheet) ─────────────────────────────────────────────

internal fun setAddMemberQuery(state: MutableState<String>, value: String) { state.value = value }
/**
 * These write the given value straight into the state, with no checks or merging; getMembers
 * returns the current list as it is.
 */
internal fun setAddMemberResults(state: MutableState<List<SearchUser>>, value: List<SearchUser>) { state.value = value }
internal fun setIsAddingMember(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setShowMemberActionMenu(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setMembers(state: MutableState<List<GroupMember>>, value: List<GroupMember>) { state.value = value }
internal fun getMembers(state: MutableState<List<GroupMember>>): List<GroupMember> = state.value
internal fun setMemberCount(state: MutableIntState, value: Int) { state.intValue = value }

// ── Overflow menu labels and icons ──────────────────────────────────────────────

internal fun overflowMenuIcon(): @Composable () -> Unit = { Icon(Icons.Default.MoreVert, contentDescription = "Mais opções") }
/**
 * Each factory returns a fresh composable lambda for one slot of the overflow menu; only the
 * delete entries use the error color, and only the overflow icon has a content description.
 */
internal fun membersItemLabel(): @Composable () -> Unit = { Text("Membros") }
internal fun membersItemIcon(): @Composable () -> Unit = { Icon(Icons.Default.Group, contentDescription = null) }
internal fun settingsItemLabel(): @Composable () -> Unit = { Text("Configurações do grupo") }
internal fun settingsItemIcon(): @Composable () -> Unit = { Icon(Icons.Default.Settings, contentDescription = null) }
internal fun clearHistoryItemLabel(): @Composable () -> Unit = { Text("Limpar histórico") }
internal fun clearHistoryItemIcon(): @Composable () -> Unit = { Icon(Icons.Default.DeleteSweep, contentDescription = null) }
internal fun leaveGroupItemLabel(): @Composable () -> Unit = { Text("Sair do grupo") }
internal fun leaveGroupItemIcon(): @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.ExitToApp, contentDescription = null) }
internal fun deleteGroupItemLabel(): @Composable () -> Unit = { Text("Apagar grupo", color = MaterialTheme.colorScheme.error) }
internal fun deleteGroupItemIcon(): @Composable () -> Unit = { Icon(Icons.Default.Delete, contentDescription = null, tint = MaterialTheme.colorScheme.error) }
