/*
 * Implements a no-argument callback that closes the report dialog and resets its sent flag
 * together.
 */
package com.fennotro.app.ui.groupchat

import androidx.compose.runtime.MutableState

internal class ReportDismiss(
    private val showReportDialog: MutableState<Boolean>,
    private val reportSent: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        showReportDialog.value = false
        reportSent.value = false
    }
}
