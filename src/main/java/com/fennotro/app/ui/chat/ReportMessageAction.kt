/*
 * Reports a chat message. OpenReportDialogAction records the target id, sets the default reason,
 * clears the sent flag and shows the dialog. ReportMessageAction then sends the report in a
 * coroutine and sets the sent flag on success. The request depends on the message: encrypted media
 * from the peer with a franking key is uploaded as multipart, other encrypted messages are sent
 * with up to 20 earlier messages as context, and everything else goes through the generic report
 * call. A failure in any branch shows a snackbar instead of setting the flag.
 */
package com.fennotro.app.ui.chat

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.fennotro.app.data.api.ApiClient
import com.fennotro.app.data.api.E2EReportItem
import com.fennotro.app.data.api.E2EReportRequest
import com.fennotro.app.data.e2e.E2EMedia
import com.fennotro.app.data.model.Message

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

internal class ReportMessageAction(private val targetId: Long?, private val scope: CoroutineScope, private val peerId: Int, private val messagesState: MutableState<List<Message>>, private val reportReasonState: MutableState<String>, private val reportSentState: MutableState<Boolean>, private val snackbarHostState: SnackbarHostState) : () -> Unit {
    override fun invoke() {
        // A null target id launches nothing.
        targetId?.let { selectedId ->
                        scope.launch {
                            try {
                                // The message is looked up when the coroutine runs. If no message
                                // has that id, selected is null, the e2e checks are false, and the
                                // generic report is sent.
                                val selected = messagesState.value.firstOrNull { it.id == selectedId }
                                // Encrypted media from the peer is uploaded with its franking key; other encrypted
                                // messages are reported with the recent conversation as context.
                                if (selected?.e2e == true && E2EMedia.isE2E(selected.imageUrl) && selected.from == peerId && selected.frankKey != null) {
                                    // Fails with an error, which the catch reports, when the
                                    // media file is not stored locally.
                                    val file = withContext(Dispatchers.IO) { E2EMedia.localFile(selected.imageUrl!!) } ?: error("arquivo indisponível")
                                    // When metadata exists, it supplies the upload's file name and
                                    // MIME type. Otherwise the local file name and
                                    // application/octet-stream are used.
                                    val meta = E2EMedia.meta(selected.imageUrl)
                                    // Every plain form field is sent as a text/plain part.
                                    val text = "text/plain".toMediaTypeOrNull()
                                    ApiClient.api.reportE2EMedia(
                                        selectedId.toString().toRequestBody(text),
                                        peerId.toString().toRequestBody(text),
                                        reportReasonState.value.toRequestBody(text),
                                        (selected.content ?: "").toRequestBody(text),
                                        selected.frankKey.toRequestBody(text),
                                        MultipartBody.Part.createFormData("file", meta?.name ?: file.name, file.asRequestBody((meta?.mime ?: "application/octet-stream").toMediaTypeOrNull()))
                                    )
                                } else if (selected?.e2e == true) {
                                    // Context holds sent, positive-id, undeleted messages up to
                                    // the selected one, with the 20 highest ids kept in ascending
                                    // order. For example, with messages 1 through 60 and
                                    // selectedId 50, the batch is ids 31 through 50, with the
                                    // selected message last.
                                    val batch = messagesState.value
                                        .filter { !it.isPending && it.id > 0 && it.id <= selectedId && it.isDeletedForAll != true }
                                        .sortedBy { it.id }
                                        .takeLast(20)
                                        .map { E2EReportItem(it.id, it.content ?: "", it.frankKey, it.mediaHash) }
                                    ApiClient.api.reportE2E(E2EReportRequest(peerId, selectedId, reportReasonState.value, messages = batch))
                                } else {
                                    // Non-encrypted messages are reported under the "private" kind
                                    // with only the id and reason.
                                    ApiClient.api.report("private", selectedId, reportReasonState.value)
                                }
                                // This is reached only when the chosen API call returned without
                                // throwing.
                                reportSentState.value = true
                            } catch (_: Exception) {
                                // Any failure, including a missing local media file, leaves the
                                // sent flag false so the user can retry.
                                snackbarHostState.showSnackbar("Não foi possível enviar a denúncia. Tente de novo.")
                            }
                        }
        }
    }
}

/**
 * Prepares the report dialog for one message and shows it. The sheet is closed first.
 */
internal class OpenReportDialogAction(
    private val msg: Message,
    private val showMessageSheet: MutableState<Boolean>,
    private val reportTargetId: MutableState<Long?>,
    private val reportReason: MutableState<String>,
    private val reportSent: MutableState<Boolean>,
    private val showReportDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showMessageSheet.value = false
        reportTargetId.value = msg.id
        // Each new report starts with "spam" as its reason and with the sent flag cleared.
        reportReason.value = "spam"
        reportSent.value = false
        showReportDialog.value = true
    }
}
