package com.fennotro.app.ui.stories

import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.fennotro.app.data.api.ApiClient
import com.fennotro.app.util.mentionsRequestBody
import com.fennotro.app.util.uriRequestBody
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Second step of a photo or video story: the picked media ([imageUri], or the camera's [bitmap])
 * with a caption, whose @handles become mentions, then the upload.
 */
@Composable
internal fun StoryCaptionOverlay(
    imageUri: Uri?,
    bitmap: Bitmap?,
    mimeType: String,
    onClose: () -> Unit,
    onPublished: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var caption by remember { mutableStateOf("") }
    var uploading by remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf(false) }
    // Any MIME type starting with "video" goes to the video upload and gets an icon in place of a
    // preview.
    val video = mimeType.startsWith("video")
    BackHandler(onBack = onClose)

    // Launched in the composition's scope, so leaving the overlay cancels an upload in flight.
    fun publish() = scope.launch {
        uploading = true
        failed = false
        try {
            // A camera bitmap wins over imageUri; it is sent as a JPEG at quality 90.
            val body = if (bitmap != null) {
                ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
                    .toRequestBody("image/jpeg".toMediaType())
            } else context.uriRequestBody(imageUri ?: return@launch, mimeType)
            val text = caption.trim()
            // A blank or all-space caption sends no caption part at all.
            val captionBody = text.ifEmpty { null }?.toRequestBody("text/plain".toMediaType())
            // Mentions are taken from the same trimmed text that is sent as the caption.
            val mentions = mentionsRequestBody(storyMentionIds(text))
            // The part name ("video" or "image") must match the endpoint it is sent to.
            if (video) ApiClient.api.uploadStoryVideo(MultipartBody.Part.createFormData("video", "story.mp4", body), captionBody, mentions)
            else ApiClient.api.uploadStory(MultipartBody.Part.createFormData("image", "story.jpg", body), captionBody, mentions)
            // Reached only when the upload call returned without throwing.
            onPublished()
        } catch (_: Exception) {
            // The caption stays in the field, so a retry sends it again.
            failed = true
        } finally {
            uploading = false
        }
    }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        if (video) Icon(Icons.Default.Videocam, "Vídeo", tint = Color.White, modifier = Modifier.align(Alignment.Center).size(96.dp))
        else AsyncImage(bitmap ?: imageUri, null, Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
        IconButton(onClick = onClose, modifier = Modifier.align(Alignment.TopStart).padding(8.dp)) {
            Icon(Icons.Default.Close, "Fechar", tint = Color.White)
        }
        Column(Modifier.fillMaxWidth().align(Alignment.BottomCenter).padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (failed) Text("Não foi possível publicar. Tente de novo.", color = Color.White)
            OutlinedTextField(caption, { caption = it }, placeholder = { Text("Adicione uma legenda…") }, modifier = Modifier.fillMaxWidth())
            // Disabled while uploading, so repeated taps start one upload at a time.
            Button(onClick = { publish() }, enabled = !uploading, modifier = Modifier.fillMaxWidth()) {
                Text(if (uploading) "Publicando…" else "Publicar")
            }
        }
    }
}
