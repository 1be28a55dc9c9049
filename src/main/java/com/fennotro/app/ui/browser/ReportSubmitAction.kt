/*
 * A function object that clears showReport and then passes the chosen reason to onReport.
 */
package com.fennotro.app.ui.browser

import androidx.compose.runtime.MutableState

private class ReportSubmitAction(
    private val onReport: (String) -> Unit,
    private val showReport: MutableState<Boolean>
) : Function1<String, Unit> {
    override fun invoke(reason: String) {
        // Because the flag is cleared first, showReport is already false when onReport runs.
        showReport.value = false; onReport(reason)
    }
}
