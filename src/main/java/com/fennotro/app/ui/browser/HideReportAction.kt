package com.fennotro.app.ui.browser

import androidx.compose.runtime.MutableState

/** Fecha o diálogo de denúncia sem enviar nada. */
internal class HideReportAction(
    private val showReportState: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Only hides the dialog; nothing about the report is kept or sent.
     */
    override fun invoke() = BrowserActivity.setShowReport(showReportState, false)
}
