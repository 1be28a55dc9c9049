/*
 * Closes the report dialog by setting its shared visibility state to false.
 */
package com.fennotro.app.ui.groupchat

import androidx.compose.runtime.MutableState

internal class ReportDialogDismissAction(
    private val showReportDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showReportDialog.value = false
    }
}
