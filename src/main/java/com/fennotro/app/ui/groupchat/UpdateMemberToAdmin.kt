/*
 * Promotes a member to admin through the API, then reloads the group's members into shared state.
 */
package com.fennotro.app.ui.groupchat

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.fennotro.app.data.api.ApiClient
import com.fennotro.app.data.api.GroupMember
import com.fennotro.app.data.api.UpdateRoleRequest

internal suspend fun updateMemberToAdmin(
    groupId: Int,
    mem: GroupMember,
    members: MutableState<List<GroupMember>>,
    snackbar: SnackbarHostState,
) {
    try {
        ApiClient.api.updateGroupMemberRole(
            groupId,
            mem.user_id,
            UpdateRoleRequest("admin")
        )
    } catch (e: Exception) {
        snackbar.showSnackbar("Não foi possível tornar ${mem.display_name} administrador")
        // On failure the snackbar names the member, and the member list is not reloaded.
        return
    }

    try {
        val resp = ApiClient.api.getGroupMembers(groupId)
        // A null members field in the response becomes an empty list.
        members.value = resp.members ?: emptyList<GroupMember>()
    } catch (e: Exception) {
    }
}
