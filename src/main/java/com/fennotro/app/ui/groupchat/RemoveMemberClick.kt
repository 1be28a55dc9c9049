/*
 * Removes a member from the group, then refetches the members and recomputes the displayed count
 * from that list. Any failed request ends the coroutine silently, leaving both the list and the
 * count unchanged.
 */
package com.fennotro.app.ui.groupchat

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.fennotro.app.data.api.ApiClient
import com.fennotro.app.data.api.GroupMember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RemoveMemberClick(
    private val scope: CoroutineScope,
    private val showMemberActionMenu: MutableState<Boolean>,
    private val groupId: Int,
    private val mem: GroupMember,
    private val members: MutableState<List<GroupMember>>,
    private val memberCount: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        setShowMemberActionMenu(showMemberActionMenu, false)
        scope.launch {
            try {
                ApiClient.api.removeGroupMember(groupId, mem.user_id)
            } catch (e: Exception) {
                return@launch
            }
            val response = try {
                ApiClient.api.getGroupMembers(groupId)
            } catch (e: Exception) {
                return@launch
            }
            try {
                val list = response.members
                // A null member list from the server is stored as empty.
                setMembers(members, list ?: emptyList())
                // The count is taken from the freshly stored list rather than decremented, so if
                // the server returns 4 members the count becomes 4.
                setMemberCount(memberCount, getMembers(members).size)
            } catch (ignored: Exception) {
            }
        }
    }
}
