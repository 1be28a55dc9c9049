/*
 * A no-argument callback that closes the leave-group dialog by setting its flag false.
 */
package com.fennotro.app.ui.groupchat

import androidx.compose.runtime.MutableState

internal class HideLeaveGroupDialog(
    private val showLeaveDialog: MutableState<Boolean>
) : Function0<Unit> {
    override operator fun invoke() {
        showLeaveDialog.value = false
    }
}
