/*
 * When invoked, writes its fixed key as the current report reason.
 */
package com.fennotro.app.ui.stories

import androidx.compose.runtime.MutableState

class ReportReasonSelector(
    private val key: String,
    private val reportReason: MutableState<String>
) : () -> Unit {
    override fun invoke() { setReportReason(reportReason, key) }
}
