/*
 * Dismiss handler that hides the report dialog by clearing its shared visibility flag.
 */
package com.fennotro.app.ui.chat

import androidx.compose.runtime.MutableState

internal class ReportDialogDismiss(
    private val showReportDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showReportDialog.value = false
    }
}
