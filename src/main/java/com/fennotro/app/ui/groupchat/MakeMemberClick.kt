/*
 * Demotes one group member back to the plain member role, then refreshes the shared member list.
 * The menu is closed before any network work starts. The role change and the reload run one after
 * the other in a single coroutine, so the list is only refetched after the server accepted the
 * demotion.
 */
package com.fennotro.app.ui.groupchat

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.fennotro.app.data.api.ApiClient
import com.fennotro.app.data.api.GroupMember
import com.fennotro.app.data.api.UpdateRoleRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class MakeMemberClick(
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
            try {
                ApiClient.api.updateGroupMemberRole(groupId, mem.user_id, UpdateRoleRequest("member"))
            } catch (e: Exception) {
                // Only the role change reports failure to the user; the message names the member,
                // and no reload follows.
                snackbar.showSnackbar("Não foi possível remover ${mem.display_name} de administrador")
                return@launch
            }
            val response = try {
                ApiClient.api.getGroupMembers(groupId)
            } catch (e: Exception) {
                return@launch
            }
            try {
                val list = response.members
                setMembers(members, list ?: emptyList())
            } catch (ignored: Exception) {
            }
        }
    }
}
