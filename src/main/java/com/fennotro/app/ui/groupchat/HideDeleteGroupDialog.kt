/*
 * A no-argument callback that hides the delete-group dialog by setting its flag false.
 */
package com.fennotro.app.ui.groupchat

import androidx.compose.runtime.MutableState

internal class HideDeleteGroupDialog(private val showDeleteDialog: MutableState<Boolean>) : Function0<Unit> {
    override operator fun invoke() {
        showDeleteDialog.value = false
    }
}
