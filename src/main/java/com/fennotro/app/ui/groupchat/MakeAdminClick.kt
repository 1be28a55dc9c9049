/*
 * Menu-item handler that hides the member action menu synchronously, then runs the promotion in a
 * coroutine on the supplied scope. The click therefore returns at once, and the menu stays closed
 * whether or not the later work succeeds.
 */
package com.fennotro.app.ui.groupchat

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.fennotro.app.data.api.ApiClient
import com.fennotro.app.data.api.GroupMember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Promotes the member to admin, then reloads the group's member list (updateMemberToAdmin).
 */
internal class MakeAdminClick(
    private val scope: CoroutineScope,
    private val showMemberActionMenu: MutableState<Boolean>,
    private val groupId: Int,
    private val mem: GroupMember,
    private val members: MutableState<List<GroupMember>>,
    private val snackbar: SnackbarHostState,
) : () -> Unit {
    override fun invoke() {
        setShowMemberActionMenu(showMemberActionMenu, false)
        scope.launch {
            updateMemberToAdmin(groupId, mem, members, snackbar)
        }
    }
}
