/*
 * Sends one pending chat attachment to a private peer, choosing a path by media.type ("image",
 * "video", "document", "music") and by whether a uri or a bitmap is present. Image uris and videos
 * go to upload helpers. The other paths first upload a multipart part, then post a message
 * carrying the returned url, the caption and the reply id. The returned message is added to the
 * shared messages state only when no message with the same id is already there. Exceptions are
 * turned into snackbar text by sendErrorMessage.
 */
package com.fennotro.app.ui.chat

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.fennotro.app.data.api.ApiClient
import com.fennotro.app.data.api.SendMessageRequest
import com.fennotro.app.data.model.Message
import com.fennotro.app.ui.components.PendingMedia
import com.fennotro.app.util.uriRequestBody
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun sendPendingMedia(
    media: PendingMedia,
    caption: String,
    replyId: Long?,
    peerId: Int,
    context: Context,
    messages: MutableState<List<Message>>,
    videoUploading: MutableState<Boolean>,
    snackbarHostState: SnackbarHostState,
) {
    try {
        val uri = media.uri
        // An image uri wins over a bitmap, and the return stops the bitmap path below from running
        // too.
        if (media.type == "image" && uri != null) {
            uploadImageUri(context, peerId, messages, uri, caption, replyId)
            return
        }
        if (media.type == "image" && media.bitmap != null) {
            // The bitmap is compressed in memory to JPEG at quality 90 and sent as photo.jpg.
            val baos = ByteArrayOutputStream(); media.bitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos)
            val part = MultipartBody.Part.createFormData("image", "photo.jpg", baos.toByteArray().toRequestBody("image/jpeg".toMediaTypeOrNull()))
            val up = ApiClient.api.sendPvImage(peerId, part)
            // With no url in the upload reply, the function returns quietly: no message is posted
            // and no snackbar is shown.
            val imageUrl = up.url ?: return
            // A blank caption is sent as null instead of whitespace text.
            val r = ApiClient.api.sendPvMessage(peerId, SendMessageRequest(caption.takeIf { it.isNotBlank() }, imageUrl, replyId))
            r.message?.let { if (messages.value.none { m -> m.id == it.id }) messages.value = messages.value + it }
        } else if (media.type == "video" && uri != null) {
            // The finally block clears the uploading flag even when the upload throws.
            videoUploading.value = true
            try {
                uploadVideoUri(context, peerId, messages, uri, caption, replyId)
            } finally {
                videoUploading.value = false
            }
        } else if (media.type == "document" && uri != null) {
            val mime = context.contentResolver.getType(uri) ?: "application/octet-stream"
            // A blank file name is replaced with "documento".
            val part = MultipartBody.Part.createFormData("document", media.fileName.ifBlank { "documento" }, context.uriRequestBody(uri, mime))
            val up = ApiClient.api.uploadPvDocument(part, peerId)
            val docUrl = up.url ?: return
            val r = ApiClient.api.sendPvMessage(peerId, SendMessageRequest(caption.takeIf { it.isNotBlank() }, docUrl, replyId))
            r.message?.let { if (messages.value.none { m -> m.id == it.id }) messages.value = messages.value + it }
        } else if (media.type == "music" && uri != null) {
            val mime = context.contentResolver.getType(uri) ?: "audio/mpeg"
            // Substring checks run in order, so "audio/mp4" gives m4a, "audio/x-wav" gives wav,
            // and "audio/mpeg" falls through to mp3.
            val ext = when {
                mime.contains("mp4") || mime.contains("m4a") -> "m4a"
                mime.contains("ogg") -> "ogg"
                mime.contains("wav") -> "wav"
                else -> "mp3"
            }
            // The picked content is copied to a cache file because the upload body is built from a
            // File; the timestamp keeps each pick's name distinct.
            val tmp = File(context.cacheDir, "audio_pick_${System.currentTimeMillis()}.$ext")
            context.contentResolver.openInputStream(uri)?.use { input -> FileOutputStream(tmp).use { out -> input.copyTo(out) } }
            val part = MultipartBody.Part.createFormData("audio", tmp.name, tmp.asRequestBody(mime.toMediaTypeOrNull()))
            // The temp file is deleted once the upload ends, whether or not it succeeded.
            val up = try { ApiClient.api.sendAudio(part, peerId) } finally { tmp.delete() }
            val audioUrl = up.url ?: return
            val r = ApiClient.api.sendPvMessage(peerId, SendMessageRequest(caption.takeIf { it.isNotBlank() }, audioUrl, replyId))
            r.message?.let { if (messages.value.none { m -> m.id == it.id }) messages.value = messages.value + it }
        }
    } catch (e: Exception) {
        // When sendErrorMessage returns null, no snackbar is shown.
        sendErrorMessage(e)?.let { snackbarHostState.showSnackbar(it) }
    }
}
