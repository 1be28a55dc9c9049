/*
 * Hides the report dialog and resets the sent flag to false, both through the shared setter
 * helpers.
 */
package com.fennotro.app.ui.stories

import androidx.compose.runtime.MutableState

class CloseReportDialogAction(
    private val showReportDialog: MutableState<Boolean>,
    private val reportSent: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        setShowReportDialog(showReportDialog, false)
        setReportSent(reportSent, false)
    }
}
