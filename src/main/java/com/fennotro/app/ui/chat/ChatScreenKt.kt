/*
 * Holds the chat screen's state accessors, media uploads, pending-message resend, date labels and
 * send-error text. Most functions are thin wrappers that read or assign a Compose MutableState.
 * The upload functions first send the media bytes to get a URL back, then post a message that
 * references that URL, and append the result to the shared message list unless its id is already
 * present. The resend pass walks the cache's pending entries under an AtomicBoolean guard and
 * swaps each local placeholder for the server's message once one is returned. The date helpers
 * turn server timestamps into Portuguese labels relative to today and yesterday.
 */
package com.fennotro.app.ui.chat

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.fennotro.app.data.api.ApiClient
import com.fennotro.app.data.api.SendMessageRequest
import com.fennotro.app.data.model.Message
import com.fennotro.app.ui.components.PendingMedia
import com.fennotro.app.util.uriRequestBody
import java.io.ByteArrayOutputStream
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.Job
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import com.fennotro.app.data.MessageCache
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * These wrappers only read or assign MutableState.value, so each write notifies any composable
 * that reads the same state and schedules its recomposition.
 */
internal fun readMessages(state: MutableState<List<Message>>): List<Message> {
    return state.value
}

internal fun writeMessages(state: MutableState<List<Message>>, value: List<Message>) {
    state.value = value
}

/**
 * Behaves the same as readMessages and writeMessages; the resend code below uses this pair for
 * every list update.
 */
internal fun chatMessages(state: MutableState<List<Message>>): List<Message> = state.value

internal fun setChatMessages(state: MutableState<List<Message>>, value: List<Message>) {
    state.value = value
}

internal fun readReplyingTo(state: MutableState<Message?>): Message? = state.value

internal fun writeReplyingTo(state: MutableState<Message?>, value: Message?) {
    state.value = value
}

internal fun setReplyingTo(state: MutableState<Message?>, value: Message?) {
    state.value = value
}

internal fun setShowClearHistoryDialog(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun setShowPeerProfile(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun setShowPeerStories(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readPeerStatusText(state: MutableState<String?>): String? = state.value

internal fun readPeerIsOnline(state: MutableState<Boolean>): Boolean = state.value

private fun readFlag5(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeFlag6(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readText8(state: MutableState<String>): String {
    return state.value
}

internal fun readJob11(state: MutableState<Job?>): Job? {
    return state.value
}

internal fun readJob14(state: MutableState<Job?>): Job? {
    return state.value
}

internal fun readFlag17(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeFlag18(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readFlag20(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeFlag21(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readText23(state: MutableState<String>): String {
    return state.value
}

internal fun readFlag26(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeFlag27(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readText29(state: MutableState<String>): String {
    return state.value
}

private fun readFlag32(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun writeFlag33(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag35(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun writeFlag36(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag38(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun writeFlag39(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readFlag41(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun writeFlag42(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag45(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun writeFlag46(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readMessage48(state: MutableState<Message?>): Message? {
    return state.value
}

private fun readFlag51(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun writeFlag52(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag54(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun writeFlag55(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readText57(state: MutableState<String>): String {
    return state.value
}

private fun readFlag60(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun writeFlag61(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag63(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun writeFlag64(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readText66(state: MutableState<String>): String {
    return state.value
}

private fun readText69(state: MutableState<String>): String {
    return state.value
}

internal fun readMessage72(state: MutableState<Message?>): Message? {
    return state.value
}

private fun readPendingMedia75(state: MutableState<PendingMedia?>): PendingMedia? {
    return state.value
}

private fun readText78(state: MutableState<String>): String {
    return state.value
}

private fun readLong81(state: MutableState<Long?>): Long? {
    return state.value
}

private fun readFlag84(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun writeFlag85(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readLong87(state: MutableState<Long?>): Long? {
    return state.value
}

internal fun readText90(state: MutableState<String>): String {
    return state.value
}

private fun readFlag93(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun writeFlag94(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal suspend fun uploadImageUri(
    context: Context,
    pageId: Int,
    messages: MutableState<List<Message>>,
    uri: Uri,
    caption: String = "",
    replyTo: Long? = null
) {
    // When the resolver reports no type, the upload is labelled image/jpeg. The file name becomes
    // "image.gif" only if the type contains "gif", so "image/png" is sent as "image.jpg" with its
    // real type.
    val mime = context.contentResolver.getType(uri) ?: "image/jpeg"
    val name = if (mime.contains("gif")) "image.gif" else "image.jpg"
    // If the stream cannot be opened, the function returns without uploading and the list is left
    // unchanged.
    val stream = context.contentResolver.openInputStream(uri) ?: return
    // The whole image is read into memory before the request is built.
    val bytes = stream.use { it.readBytes() }
    val body = bytes.toRequestBody(mime.toMediaTypeOrNull())
    val part = MultipartBody.Part.createFormData("image", name, body)
    val res = ApiClient.api.sendPvImage(pageId, part)
    // A response without a URL ends the function, so no message is posted for that upload.
    val url = res.url ?: return
    // A caption of only whitespace, such as "  ", becomes null, so the message carries the media
    // URL and no text.
    val msgBody = caption.ifBlank { null }
    // The request carries the caption, the upload URL and the reply id. A missing message in the
    // response ends the function silently.
    val msg = ApiClient.api.sendPvMessage(pageId, SendMessageRequest(msgBody, url, replyTo)).message ?: return
    // Skip the append if the message already arrived by another path
    if (!messages.value.any { it.id == msg.id }) messages.value = messages.value + msg
}

internal suspend fun uploadVideoUri(
    context: Context,
    pageId: Int,
    messages: MutableState<List<Message>>,
    uri: Uri,
    caption: String = "",
    replyTo: Long? = null
) {
    val mime = context.contentResolver.getType(uri) ?: "video/mp4"
    // Matching is by substring and in this order. For example "video/quicktime" gives "mov",
    // "video/3gpp" gives "3gp", and any unmatched type gives "mp4".
    val ext = when {
        mime.contains("webm") -> "webm"
        mime.contains("quicktime") || mime.contains("mov") -> "mov"
        mime.contains("3gp") -> "3gp"
        else -> "mp4"
    }
    // Thumbnail from the first frame; an empty one is sent if extraction fails
    val thumbPart = try {
        // The retriever is released in the finally block even when setDataSource throws. That
        // exception then reaches the outer catch, which sends the empty thumbnail.
        val retriever = MediaMetadataRetriever()
        val bmp = try {
            retriever.setDataSource(context, uri)
            retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
        } finally { retriever.release() }
        val baos = ByteArrayOutputStream()
        // If no frame was found, bmp is null and nothing is compressed, so the bytes are empty but
        // the thumbnail part is still sent. JPEG quality is 80 out of 100.
        bmp?.compress(Bitmap.CompressFormat.JPEG, 80, baos)
        val bytes = baos.toByteArray()
        val body = bytes.toRequestBody("image/jpeg".toMediaTypeOrNull())
        MultipartBody.Part.createFormData("thumbnail", "thumb.jpg", body)
    } catch (_: Exception) {
        MultipartBody.Part.createFormData("thumbnail", "thumb.jpg", ByteArray(0).toRequestBody("image/jpeg".toMediaTypeOrNull()))
    }
    val videoBody = context.uriRequestBody(uri, mime)
    val videoPart = MultipartBody.Part.createFormData("video", "video.$ext", videoBody)
    // The video and its thumbnail go in one multipart request. Only the returned URL is used
    // afterwards.
    val res = ApiClient.api.sendPvVideo(pageId, videoPart, thumbPart)
    val url = res.url ?: return
    val msgBody = caption.ifBlank { null }
    val msg = ApiClient.api.sendPvMessage(pageId, SendMessageRequest(msgBody, url, replyTo)).message ?: return
    // Skip the append if the message already arrived by another path
    if (!messages.value.any { it.id == msg.id }) messages.value = messages.value + msg
}

/**
 * Returns "" for null, blank or unparseable input. Otherwise it returns "Hoje", "Ontem" or a
 * dd/MM/yyyy date.
 */
internal fun msgDateLabel(raw: String?): String {
    if (raw.isNullOrBlank()) return ""
    val date = parseFlexDate(raw) ?: return ""
    val br = Locale("pt", "BR")
    // No time zone is set on this formatter, so days are compared in the device's default zone.
    // This differs from formatLastSeen, which fixes the zone.
    val fmt = SimpleDateFormat("yyyy-MM-dd", br)
    val today = fmt.format(Date())
    // "Yesterday" is the day that falls exactly 24 hours before now, in the same zone.
    val yesterday = fmt.format(Date(System.currentTimeMillis() - 86_400_000))
    val day = fmt.format(date)
    return when (day) {
        today -> "Hoje"
        yesterday -> "Ontem"
        else -> SimpleDateFormat("dd/MM/yyyy", br).format(date)
    }
}

// Reenvia as mensagens pendentes (texto ou áudio local); só uma execução por vez.
internal suspend fun chatScreenFlushPending(
    flushing: java.util.concurrent.atomic.AtomicBoolean,
    cache: MessageCache,
    receiverId: Int,
    state: MutableState<List<Message>>
) {
    // A second caller returns at once instead of waiting. Entries queued while a pass is running
    // are picked up on the next call.
    if (!flushing.compareAndSet(false, true)) return
    try {
        // Each entry has its own try/catch, so one failure leaves that entry queued and the loop
        // moves on to the next.
        for (pm in cache.getPending(receiverId)) {
            val audioUri = pm.imageUrl?.takeIf { it.startsWith("file://") }
            when {
                // Text takes precedence: an entry with both content and a local file is sent as
                // text only.
                pm.content != null -> {
                    try {
                        val resp = ApiClient.api.sendPvMessage(receiverId, SendMessageRequest(
                            content = pm.content,
                            replyTo = pm.replyTo
                        ))
                        // Só apaga o pending depois da mensagem real existir.
                        // Se o servidor não devolver a mensagem, mantém na fila.
                        val real = resp.message ?: continue
                        // The pending entry is removed only after the server has returned the real
                        // message, so a failure on any earlier step keeps it for a retry.
                        cache.removePending(receiverId, pm.id)
                        // The placeholder is dropped by its pending id and the real message is
                        // added. distinctBy keeps the first copy of an id, so if the real message
                        // is already in the list, the existing copy stays and the new one is
                        // discarded.
                        val cur = chatMessages(state).filter { it.id != pm.id }
                        setChatMessages(state, (cur + real).distinctBy { it.id })
                        // Only non-pending messages are persisted here. Pending ones stay in the
                        // cache's separate pending store.
                        cache.saveMessages(receiverId, chatMessages(state).filter { !it.isPending })
                    } catch (_: Exception) { /* mantém na fila */ }
                }
                audioUri != null -> {
                    try {
                        val path = Uri.parse(audioUri).path
                        // A URI with no path, or a file that no longer exists, can never be sent.
                        // The entry is removed from the cache and the screen instead of being
                        // retried.
                        if (path == null) {
                            cache.removePending(receiverId, pm.id)
                            setChatMessages(state, chatMessages(state).filter { it.id != pm.id })
                            continue
                        }
                        val audioFile = File(path)
                        if (!audioFile.exists()) {
                            cache.removePending(receiverId, pm.id)
                            setChatMessages(state, chatMessages(state).filter { it.id != pm.id })
                            continue
                        }
                        val bytes = audioFile.readBytes()
                        // The upload is always declared as audio/mp4, whatever the file's
                        // extension.
                        val reqBody = bytes.toRequestBody("audio/mp4".toMediaTypeOrNull())
                        val part = okhttp3.MultipartBody.Part.createFormData(
                            "audio", audioFile.name, reqBody)
                        val uploadResp = ApiClient.api.sendAudio(part, peerId = receiverId)
                        // Without a URL the entry and its file are kept, so the next pass uploads
                        // the file again.
                        val url = uploadResp.url ?: continue
                        val resp = ApiClient.api.sendPvMessage(receiverId, SendMessageRequest(
                            imageUrl = url,
                            replyTo = pm.replyTo
                        ))
                        val real = resp.message ?: continue
                        cache.removePending(receiverId, pm.id)
                        // The local file is deleted only after the message is confirmed, so a
                        // retry can still find it.
                        audioFile.delete()
                        val cur = chatMessages(state).filter { it.id != pm.id }
                        setChatMessages(state, (cur + real).distinctBy { it.id })
                        cache.saveMessages(receiverId, chatMessages(state).filter { !it.isPending })
                    } catch (_: Exception) { /* mantém na fila */ }
                }
            }
        }
    } finally {
        // The flag is reset in finally, so an exception or a cancellation does not block later
        // passes.
        flushing.set(false)
    }
}

/**
 * Forwards to chatScreenFlushPending with the same arguments in the same order, including the
 * shared lock.
 */
internal suspend fun flushPending(
    flushLock: java.util.concurrent.atomic.AtomicBoolean,
    cache: MessageCache,
    peerId: Int,
    messages: MutableState<List<Message>>,
) = chatScreenFlushPending(flushLock, cache, peerId, messages)

/** Long press on a message: haptic feedback, then the message sheet for that message. */
internal suspend fun PointerInputScope.messageTapGestures(
    haptic: HapticFeedback,
    message: Message,
    selectedMessage: MutableState<Message?>,
    showSheet: MutableState<Boolean>,
) {
    // The selected message is set before the sheet flag, so the sheet sees the right message on
    // its first composition. Other gestures are not handled here.
    detectTapGestures(onLongPress = {
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        selectedMessage.value = message
        showSheet.value = true
    })
}

// ── Helpers ───────────────────────────────────────────────────────────────────

/** Retorna a mensagem de erro do servidor (campo "error" do JSON) ou mensagem padrão. */
internal fun sendErrorMessage(e: Exception): String {
    // For an HTTP error response, the error body is read as JSON and its "error" string is
    // returned. For example, {"error":"X"} gives "X". An empty body, invalid JSON, or an "error"
    // field that is missing or not a string falls back to the retry text. Any other exception,
    // such as a network failure, returns the internet message instead.
    if (e is retrofit2.HttpException) {
        return try {
            val body = e.response()?.errorBody()?.string() ?: ""
            com.google.gson.JsonParser.parseString(body).asJsonObject
                .get("error")?.asString ?: "Não foi possível enviar. Tente de novo."
        } catch (_: Exception) { "Não foi possível enviar. Tente de novo." }
    }
    return "Não foi possível enviar. Verifique sua internet."
}

internal fun formatLastSeen(raw: String): String {
    // Input without "Z" and without "+" is normalised, so "yyyy-MM-dd HH:mm:ss" becomes
    // "yyyy-MM-ddTHH:mm:ssZ".
    val norm = if (!raw.endsWith("Z") && !raw.contains("+")) raw.replace(' ', 'T') + "Z" else raw
    // Only the first 20 characters are parsed, and they must match yyyy-MM-dd'T'HH:mm:ss'Z' read
    // as UTC. Any other shape returns "".
    val date = try {
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", java.util.Locale("pt", "BR"))
            .apply { timeZone = java.util.TimeZone.getTimeZone("UTC") }
            .parse(norm.take(20)) ?: return ""
    } catch (_: Exception) { return "" }
    // The time is shown in the America/Sao_Paulo zone whatever the device zone is. Today and
    // yesterday are also decided in that zone, with yesterday taken as exactly 24 hours before
    // now.
    val brTz = java.util.TimeZone.getTimeZone("America/Sao_Paulo")
    val br = java.util.Locale("pt", "BR")
    val timeFmt = SimpleDateFormat("HH:mm", br).apply { timeZone = brTz }
    val dayFmt  = SimpleDateFormat("yyyy-MM-dd", br).apply { timeZone = brTz }
    val dateFmt = SimpleDateFormat("dd/MM/yyyy", br).apply { timeZone = brTz }
    val now = Date()
    val today = dayFmt.format(now)
    val yesterday = dayFmt.format(Date(now.time - 86_400_000))
    val msgDay = dayFmt.format(date)
    // A timestamp earlier the same local day at 14:05 gives "Visto hoje às 14:05". A timestamp
    // from the previous local day gives "Visto ontem às …" with its time. Anything older shows
    // only the date, as dd/MM/yyyy.
    return when (msgDay) {
        today -> "Visto hoje às ${timeFmt.format(date)}"
        yesterday -> "Visto ontem às ${timeFmt.format(date)}"
        else -> "Visto em ${dateFmt.format(date)}"
    }
}
