/*
 * Row click handler that stores its key as the selected report reason in the shared state.
 */
package com.fennotro.app.ui.groupchat

import androidx.compose.runtime.MutableState

internal class ReportReasonRowClick(
    private val key: String,
    private val reportReason: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        reportReason.value = key
    }
}
