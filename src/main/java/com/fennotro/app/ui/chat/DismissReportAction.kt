/*
 * Closes the report dialog and clears the sent flag, so the next report starts as unsent.
 */
package com.fennotro.app.ui.chat

import androidx.compose.runtime.MutableState

internal class DismissReportAction(private val showReportDialogState: MutableState<Boolean>, private val reportSentState: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showReportDialogState.value = false; reportSentState.value = false
    }
}
