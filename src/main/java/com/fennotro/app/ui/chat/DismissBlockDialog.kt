/*
 * Dismiss callback that hides the block dialog without blocking or changing anything else.
 */
package com.fennotro.app.ui.chat

import androidx.compose.runtime.MutableState

/** Closes the block dialog. */
class DismissBlockDialog(
    private val showBlockDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showBlockDialog.value = false
    }
}
