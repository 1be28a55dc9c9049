/*
 * Dismiss callback that hides the clear-history dialog; no server call or cache change happens.
 */
package com.fennotro.app.ui.chat

import androidx.compose.runtime.MutableState

/** Closes the clear history dialog. */
class DismissClearHistoryDialog(
    private val showClearHistoryDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showClearHistoryDialog.value = false
    }
}
