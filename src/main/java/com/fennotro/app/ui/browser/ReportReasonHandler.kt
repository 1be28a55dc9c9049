/*
 * Confirmation handler for the report dialog: given the chosen reason, it hides the dialog and
 * sends a report for the shown link.
 */
package com.fennotro.app.ui.browser

import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Confirma o diálogo de denúncia e envia a denúncia. */
internal class ReportReasonHandler(
    private val scope: CoroutineScope,
    private val showReportState: MutableState<Boolean>,
    private val activity: BrowserActivity,
    private val shownUri: Uri,
) : (String) -> Unit {
    override fun invoke(reason: String) {
        BrowserActivity.setShowReport(showReportState, false)
        // launch returns at once, so reportLink runs in the background on scope.
        scope.launch { reportLink(shownUri.toString(), reason, activity) }
    }
}
