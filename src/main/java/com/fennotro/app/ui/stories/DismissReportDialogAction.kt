/*
 * Hides the report dialog only, leaving the sent flag as it is.
 */
package com.fennotro.app.ui.stories

import androidx.compose.runtime.MutableState

class DismissReportDialogAction(private val showReportDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { setShowReportDialog(showReportDialog, false) }
}
