/*
 * Stores this picker's reason key in the shared report reason state when invoked.
 */
package com.fennotro.app.ui.stories

import androidx.compose.runtime.MutableState

class ReportReasonPicker(
    private val key: String,
    private val reportReason: MutableState<String>
) : () -> Unit {
    override fun invoke() { setReportReason(reportReason, key) }
}
