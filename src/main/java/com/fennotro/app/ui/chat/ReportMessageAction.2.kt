package com.fennotro.app.ui.chat

import androidx.compose.runtime.MutableState

import com.fennotro.app.data.model.Message

/**
 * Prepares a fresh report for this message and opens the report dialog.
 */
private class ReportMessageAction(
    private val msg: Message,
    private val showMessageSheet: MutableState<Boolean>,
    private val reportTargetId: MutableState<Long>,
    private val reportReason: MutableState<String>,
    private val reportSent: MutableState<Boolean>,
    private val showReportDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showMessageSheet.value = false
        reportTargetId.value = msg.id
        // Each report starts with "spam" selected and the sent flag cleared, so an earlier
        // report's state never carries over.
        reportReason.value = "spam"
        reportSent.value = false
        showReportDialog.value = true
    }
}
