/*
 * A no-argument callback that closes the edit group message dialog by resetting its flag.
 */
package com.fennotro.app.ui.groupchat

import androidx.compose.runtime.MutableState

internal class HideEditGroupMsgDialog(
    private val showEditGroupMsgDialog: MutableState<Boolean>
) : Function0<Unit> {
    override operator fun invoke() {
        showEditGroupMsgDialog.value = false
    }
}
