package com.fennotro.app.ui.groupchat

import androidx.compose.runtime.MutableState

/**
 * Stores its own key as the chosen report reason, replacing any earlier choice.
 */
internal class ReportReasonPickOne(
    private val key: String,
    private val reportReasonDelegate: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        reportReasonDelegate.value = key
    }
}
