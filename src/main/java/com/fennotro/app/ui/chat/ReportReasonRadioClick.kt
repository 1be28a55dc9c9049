package com.fennotro.app.ui.chat

import androidx.compose.runtime.MutableState

/**
 * Same selection handler as ReportReasonRowClick, writing its key into the shared reason state.
 */
internal class ReportReasonRadioClick(
    private val key: String,
    private val reportReason: MutableState<String>,
) : () -> Unit {
    /**
     * Writes this key; tapping the option already chosen leaves the state unchanged.
     */
    override fun invoke() {
        reportReason.value = key
    }
}
