/*
 * Closes the add-member flow and clears its query and search results together, so reopening it
 * starts empty with no results from an earlier search.
 */
package com.fennotro.app.ui.groupchat

import androidx.compose.runtime.MutableState
import com.fennotro.app.data.api.SearchUser

internal class ResetAddMemberState(
    private val isAddingMember: MutableState<Boolean>,
    private val addMemberQuery: MutableState<String>,
    private val addMemberResults: MutableState<List<SearchUser>>,
) : () -> Unit {
    override fun invoke() {
        setIsAddingMember(isAddingMember, false)
        setAddMemberQuery(addMemberQuery, "")
        setAddMemberResults(addMemberResults, emptyList())
    }
}
