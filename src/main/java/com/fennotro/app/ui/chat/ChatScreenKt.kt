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
import kotlinx.coroutines.Job
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * These accessors only read or assign the given state's value. A write triggers recomposition of
 * any readers, just as a direct assignment would.
 */
internal fun readMessages(state: MutableState<List<Message>>): List<Message> {
    return state.value
}

private fun readFlag5(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeFlag6(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readText8(state: MutableState<String>): String {
    return state.value
}

internal fun readJob11(state: MutableState<Job>): Job {
    return state.value
}

internal fun readJob14(state: MutableState<Job>): Job {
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

internal fun readMessage48(state: MutableState<Message>): Message {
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

internal fun readMessage72(state: MutableState<Message>): Message {
    return state.value
}

private fun readPendingMedia75(state: MutableState<PendingMedia>): PendingMedia {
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
    // When the resolver reports no type, JPEG is assumed. Only a MIME type containing "gif" keeps
    // a .gif name; every other image, including PNG, is named image.jpg while keeping its real
    // MIME type.
    val mime = context.contentResolver.getType(uri) ?: "image/jpeg"
    val name = if (mime.contains("gif")) "image.gif" else "image.jpg"
    // If the URI cannot be opened, the function returns quietly: nothing is uploaded and the list
    // is unchanged.
    val stream = context.contentResolver.openInputStream(uri) ?: return
    // The whole image is held in memory before upload, so very large files cost their full size in
    // heap.
    val bytes = stream.readBytes()
    stream.close()
    val body = bytes.toRequestBody(mime.toMediaTypeOrNull())
    val part = MultipartBody.Part.createFormData("image", name, body)
    val res = ApiClient.api.sendPvImage(pageId, part)
    // Sending is two requests: the upload returns a URL, and the chat message then refers to that
    // URL. If no URL comes back, the function returns without creating a message.
    val url = res.url ?: return
    // A blank or whitespace-only caption is sent as a null body, so the message carries only the
    // media URL.
    val msgBody = caption.ifBlank { null }
    // If the server returns no message, nothing is appended, even though the media upload already
    // succeeded.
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
    // The checks run in order, and the first match wins. Any MIME type not matched here, or a
    // missing type, falls back to "mp4", which agrees with the video/mp4 default above.
    val ext = when {
        mime.contains("webm") -> "webm"
        mime.contains("quicktime") || mime.contains("mov") -> "mov"
        mime.contains("3gp") -> "3gp"
        else -> "mp4"
    }
    // Thumbnail from the first frame; an empty one is sent if extraction fails
    val thumbPart = try {
        val retriever = MediaMetadataRetriever()
        retriever.setDataSource(context, uri)
        // Time 0 with OPTION_CLOSEST_SYNC takes the sync frame nearest the start, which may not be
        // the exact first decoded frame.
        val bmp = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
        retriever.release()
        val baos = ByteArrayOutputStream()
        // A null frame leaves the stream empty, so a zero-byte thumbnail part is still sent, the
        // same as in the catch branch. JPEG quality is 80 on the 0–100 scale.
        bmp?.compress(Bitmap.CompressFormat.JPEG, 80, baos)
        val bytes = baos.toByteArray()
        val body = bytes.toRequestBody("image/jpeg".toMediaTypeOrNull())
        MultipartBody.Part.createFormData("thumbnail", "thumb.jpg", body)
    } catch (_: Exception) {
        MultipartBody.Part.createFormData("thumbnail", "thumb.jpg", ByteArray(0).toRequestBody("image/jpeg".toMediaTypeOrNull()))
    }
    // The video body is built by uriRequestBody, not read into a byte array as the image is.
    val videoBody = uriRequestBody(context, uri, mime)
    val videoPart = MultipartBody.Part.createFormData("video", "video.$ext", videoBody)
    // The thumbnail part is always included, whether or not frame extraction succeeded.
    val res = ApiClient.api.sendPvVideo(pageId, videoPart, thumbPart)
    val url = res.url ?: return
    val msgBody = caption.ifBlank { null }
    val msg = ApiClient.api.sendPvMessage(pageId, SendMessageRequest(msgBody, url, replyTo)).message ?: return
    // Skip the append if the message already arrived by another path
    if (!messages.value.any { it.id == msg.id }) messages.value = messages.value + msg
}
