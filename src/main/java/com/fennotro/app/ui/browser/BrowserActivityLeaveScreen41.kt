package com.fennotro.app.ui.browser

import androidx.compose.runtime.MutableState

/**
 * Clearing the flag hides the report dialog without sending anything.
 */
private class HideReportAction(private val showReport: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() {
        showReport.value = false
    }
}
