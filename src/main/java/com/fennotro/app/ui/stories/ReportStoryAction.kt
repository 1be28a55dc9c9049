/*
 * Reports the story at the current index in a coroutine and sets the sent flag only on success.
 * End-to-end stories with a key upload the locally stored media as multipart along with id,
 * reason, caption and key. Other stories use the plain report call. Errors, including a missing
 * local file, are dropped and leave the flag unchanged.
 */
package com.fennotro.app.ui.stories

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.fennotro.app.data.api.ApiClient
import com.fennotro.app.data.e2e.E2EMedia
import com.fennotro.app.data.model.Story
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

class ReportStoryAction(
    private val scope: CoroutineScope,
    private val stories: MutableState<List<Story>>,
    private val currentIndex: MutableIntState,
    private val reportReason: MutableState<String>,
    private val reportSent: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // An empty list or out-of-range index ends the call before any coroutine is launched.
        val reportedStory = readStories(stories).getOrNull(readIndex(currentIndex)) ?: return
        val sid = reportedStory.id
        scope.launch {
            try {
                val api = ApiClient.api
                if (reportedStory.e2e == true && reportedStory.frankKey != null) {
                    // The file lookup runs on the IO dispatcher, and a null result throws into the
                    // catch below, so nothing is sent.
                    val local = withContext(Dispatchers.IO) { E2EMedia.localFile(reportedStory.image_url) }
                        ?: error("arquivo indisponível")
                    val mediaMeta = E2EMedia.meta(reportedStory.image_url)
                    // The upload name and MIME type come from stored metadata, falling back to the
                    // file's own name and application/octet-stream.
                    api.reportE2EStory(
                        storyId = sid.toString().toRequestBody("text/plain".toMediaType()),
                        reason = getReportReason(reportReason).toRequestBody("text/plain".toMediaType()),
                        caption = (reportedStory.caption ?: "").toRequestBody("text/plain".toMediaType()),
                        fk = reportedStory.frankKey.toRequestBody("text/plain".toMediaType()),
                        file = MultipartBody.Part.createFormData("file", mediaMeta?.name ?: local.name,
                            local.asRequestBody((mediaMeta?.mime ?: "application/octet-stream").toMediaType()))
                    )
                } else {
                    api.report(kind = "story", refId = sid.toLong(), reason = getReportReason(reportReason))
                }
                setReportSent(reportSent, true)
            } catch (_: Exception) {}
        }
    }
}
