package com.fennotro.app.ui.groupchat

import androidx.compose.runtime.MutableState
import com.fennotro.app.data.api.ApiClient
import com.fennotro.app.data.api.GroupMember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Closes the member action menu and reloads the group's member list; the member passed in is not
 * used in this action.
 */
internal class MemberMenuClick(
    private val scope: CoroutineScope,
    private val showMemberActionMenu: MutableState<Boolean>,
    private val groupId: Int,
    private val mem: GroupMember,
    private val members: MutableState<List<GroupMember>>,
) : () -> Unit {
    override fun invoke() {
        setShowMemberActionMenu(showMemberActionMenu, false)
        scope.launch {
            val response = try {
                ApiClient.api.getGroupMembers(groupId)
            } catch (e: Exception) {
                // A failed fetch leaves the current list unchanged.
                return@launch
            }
            try {
                val list = response.members
                // A null member list from the server clears the shown list.
                setMembers(members, list ?: emptyList())
            } catch (ignored: Exception) {
            }
        }
    }
}
