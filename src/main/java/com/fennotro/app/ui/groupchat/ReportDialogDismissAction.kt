package com.fennotro.app.ui.groupchat

import androidx.compose.runtime.MutableState

/**
 * Closes the report dialog by clearing the shared flag; holds no other state.
 */
internal class ReportDialogDismissAction(
    private val showReportDialogDelegate: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showReportDialogDelegate.value = false
    }
}
