/*
 * Publishes a text story: the current text, color and font size are rendered to PNG bytes and sent
 * as a multipart upload with the raw text and resolved mention ids. On success the callbacks run,
 * and the uploading flag brackets the whole call. Each @handle becomes a user id through a search.
 */
package com.fennotro.app.ui.stories

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.fennotro.app.data.api.ApiClient
import com.fennotro.app.util.extractAtHandles
import com.fennotro.app.util.mentionsRequestBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun storyCreationSheetUpload(
    onUploaded: () -> Unit,
    onDismiss: () -> Unit,
    uploading: MutableState<Boolean>,
    storyText: MutableState<String>,
    selectedColor: MutableState<String>,
    fontSizeSp: MutableIntState
) {
    // Raised before any work and lowered after the try.
    uploading.value = true
    try {
        val imageBytes = renderTextStory(storyText.value, selectedColor.value, fontSizeSp.intValue)
        val reqBody = imageBytes.toRequestBody("image/png".toMediaType())
        val multipart = MultipartBody.Part.createFormData("image", "story.png", reqBody)
        val textBody = storyText.value.toRequestBody("text/plain".toMediaType())
        // Mention lookup runs here, one search per handle, before the upload is sent.
        ApiClient.api.uploadStory(multipart, textBody, mentionsRequestBody(storyMentionIds(storyText.value)))
        // Runs only if uploadStory returns without throwing; onDismiss follows.
        onUploaded()
        onDismiss()
    } catch (_: Exception) {
    }
    // Reached after success and after any caught Exception alike.
    uploading.value = false
}

// Resolve each @handle to a user id; handles whose lookup fails or finds no match are skipped
internal suspend fun storyMentionIds(text: String): List<Int> = extractAtHandles(text).mapNotNull { handle ->
    try {
        val res = ApiClient.api.searchUsers(handle)
        // Match is case-insensitive: handle "ana" matches display name "Anaconda" or username
        // "ANA".
        res.results?.firstOrNull {
            it.display_name.startsWith(handle, true) || it.username?.equals(handle, true) == true
        }?.id
    } catch (_: Exception) {
        // A failed search drops this handle, and distinct() removes the repeated id when one user
        // is mentioned twice.
        null
    }
}.distinct()
