/*
 * Closes the message sheet and opens the block dialog through two shared boolean states.
 */
package com.fennotro.app.ui.chat

import androidx.compose.runtime.MutableState

internal class BlockUserAction(
    private val showMessageSheet: MutableState<Boolean>,
    private val showBlockDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showMessageSheet.value = false
        showBlockDialog.value = true
    }
}
