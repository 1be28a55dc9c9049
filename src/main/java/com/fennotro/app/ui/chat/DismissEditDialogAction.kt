/*
 * Closes the edit dialog by setting its shared visibility state to false.
 */
package com.fennotro.app.ui.chat

import androidx.compose.runtime.MutableState

internal class DismissEditDialogAction(private val showEditDialogState: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showEditDialogState.value = false
    }
}
