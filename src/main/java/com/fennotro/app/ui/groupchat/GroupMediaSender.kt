/*
 * Uploads one picked media item to a group chat, choosing a path by its type and by whether it
 * holds a bitmap or a uri. Images, videos and documents go to upload helpers. Music is handled
 * inline in three steps: copy the audio to a cache file, upload it as a multipart part, then post
 * a group message that points at the returned url. The new message is added to the shared messages
 * state. The video uploading flag is raised only in the video branch.
 */
package com.fennotro.app.ui.groupchat

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.fennotro.app.data.api.ApiClient
import com.fennotro.app.data.model.GroupMessage
import com.fennotro.app.ui.components.PendingMedia
import java.io.File
import kotlinx.coroutines.CancellationException
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody

internal class GroupMediaSender(
    private val media: PendingMedia,
    private val caption: String,
    private val snackbarHostState: SnackbarHostState,
    private val context: Context,
    private val groupId: Int,
    private val messages: MutableState<List<GroupMessage>>,
    private val videoUploading: MutableState<Boolean>,
) {
    /**
     * Any exception from reading or uploading shows an error in the snackbar; cancellation is passed
     * on. Unknown types, or a missing uri, send nothing.
     */
    suspend fun send() {
        try {
            when {
                // A bitmap takes precedence over a uri when an image carries both.
                media.type == "image" && media.bitmap != null ->
                    uploadBitmapImage(groupId, messages, media.bitmap, caption)
                media.type == "image" && media.uri != null ->
                    uploadImageUri(context, groupId, messages, media.uri, caption)
                media.type == "video" && media.uri != null -> {
                    // The flag is reset in finally, so the UI clears it even when the upload or
                    // the snackbar throws. showSnackbar suspends until dismissal, so the flag
                    // stays true until then.
                    videoUploading.value = true
                    try {
                        uploadVideoUri(context, groupId, messages, media.uri, caption)
                        snackbarHostState.showSnackbar("Vídeo enviado!")
                    } finally { videoUploading.value = false }
                }
                media.type == "document" && media.uri != null ->
                    uploadDocumentUri(context, groupId, messages, media.uri, caption)
                media.type == "music" && media.uri != null -> {
                    val uri = media.uri
                    // The resolver may not know the type, so it falls back to audio/mpeg.
                    val ct = context.contentResolver.getType(uri) ?: "audio/mpeg"
                    // For example, audio/mp4 gives m4a, audio/x-wav gives wav, and audio/flac
                    // falls through to mp3.
                    val ext = when { ct.contains("mp4") || ct.contains("m4a") -> "m4a"; ct.contains("ogg") -> "ogg"; ct.contains("wav") -> "wav"; else -> "mp3" }
                    // The picked audio is copied to a temporary cache file before upload; the copy is
                    // deleted whether the upload succeeds or throws.
                    val tmp = File(context.cacheDir, "audio_pick_${System.currentTimeMillis()}.$ext")
                    val up = try {
                        // If the stream cannot be opened, nothing is copied. readBytes on the
                        // missing file then throws, and the outer catch shows the error snackbar.
                        context.contentResolver.openInputStream(uri)?.use { input -> tmp.outputStream().use { input.copyTo(it) } }
                        val body = tmp.readBytes().toRequestBody(ct.toMediaTypeOrNull())
                        val part = okhttp3.MultipartBody.Part.createFormData("audio", tmp.name, body)
                        ApiClient.api.sendAudio(part)
                    } finally { tmp.delete() }
                    // An upload response without a url ends the send silently, and no group
                    // message is posted.
                    val url = up.url ?: return
                    val sent = ApiClient.api.sendGroupMessage(groupId, com.fennotro.app.data.api.SendMessageRequest(if (caption.isBlank()) null else caption, url))
                    // The message is added only if no message with the same id is already in the
                    // list.
                    sent.message?.let { if (messages.value.none { m -> m.id == it.id }) messages.value = messages.value + it }
                }
            }
        } catch (e: CancellationException) {
            // CancellationException is an Exception, so this catch must come first or cancellation
            // would turn into an error snackbar.
            throw e
        } catch (_: Exception) {
            snackbarHostState.showSnackbar("Não foi possível enviar. Tente de novo.")
        }
    }
}
