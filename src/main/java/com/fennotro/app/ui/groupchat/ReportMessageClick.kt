/*
 * Prepares and opens the report dialog for one message: after closing the action sheet it sets the
 * target id and resets the shared report state before showing the dialog.
 */
package com.fennotro.app.ui.groupchat

import androidx.compose.runtime.MutableState

import com.fennotro.app.data.model.GroupMessage

/**
 * Tap — buka dialog lapor pesan.
 */
internal class ReportMessageClick(
    private val msg: GroupMessage,
    private val showMessageSheet: MutableState<Boolean>,
    private val reportTargetId: MutableState<Long?>,
    private val reportReason: MutableState<String>,
    private val reportSent: MutableState<Boolean>,
    private val showReportDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showMessageSheet.value = false
        reportTargetId.value = msg.id
        // Each opening resets the reason to "spam" and the sent flag to false, so values from an
        // earlier report do not carry over.
        reportReason.value = "spam"
        reportSent.value = false
        showReportDialog.value = true
    }
}
