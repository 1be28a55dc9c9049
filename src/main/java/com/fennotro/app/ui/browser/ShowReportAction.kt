/*
 * A function object that sets showReport to true each time it is invoked.
 */
package com.fennotro.app.ui.browser

import androidx.compose.runtime.MutableState

private class ShowReportAction(private val showReport: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() {
        showReport.value = true
    }
}
