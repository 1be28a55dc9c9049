/*
 * Selects a report reason by writing this row's key into the shared reason state.
 */
package com.fennotro.app.ui.chat

import androidx.compose.runtime.MutableState

internal class ReportReasonRowClick(
    private val key: String,
    private val reportReason: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        reportReason.value = key
    }
}
