package com.fennotro.app.ui.stories

import com.fennotro.app.data.api.ApiClient
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody

internal class StoryPollPublishAction(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val onUploaded: () -> Unit,
    private val onDismiss: () -> Unit,
    private val uploading: androidx.compose.runtime.MutableState<Boolean>,
) : (String, List<String>) -> Unit {
    override fun invoke(question: String, options: List<String>) {
        scope.launch {
            uploading.value = true
            try {
                val png = renderPollStory(question, options)
                val filePart = okhttp3.MultipartBody.Part.createFormData(
                    "image",
                    "story.png",
                    png.toRequestBody("image/png".toMediaTypeOrNull()),
                )
                // Marqueur de sondage envoyé dans la légende (caption) :
                // [\u0002]poll[\u0002][question][\u0002][option 1][\u0002][option 2]...
                val opts = options.joinToString("\u0002")
                val pollCaption = "\u0002poll\u0002$question\u0002$opts"
                val captionPart = pollCaption.toRequestBody("text/plain".toMediaTypeOrNull())
                ApiClient.api.uploadStory(filePart, captionPart)
                // onUploaded runs before onDismiss, and both are skipped if rendering or uploading
                // throws.
                onUploaded()
                onDismiss()
            } catch (_: Exception) {
            }
            // Reached after success or any caught Exception, so the flag clears on failures too.
            uploading.value = false
        }
    }
}
