/*
 * Acts as a no-argument callback that closes the member action menu and clears the selected member
 * to null.
 */
package com.fennotro.app.ui.groupchat

import androidx.compose.runtime.MutableState

import com.fennotro.app.data.api.GroupMember

internal class ClearSelectedMember(
    private val showMemberActionMenu: MutableState<Boolean>,
    private val selectedMember: MutableState<GroupMember?>
) : Function0<Unit> {
    override operator fun invoke() {
        showMemberActionMenu.value = false
        selectedMember.value = null
    }
}
