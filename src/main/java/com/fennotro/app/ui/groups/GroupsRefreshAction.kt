/*
 * A no-argument callback that launches a coroutine in the given scope to run refreshGroups. Each
 * call starts its own coroutine.
 */
package com.fennotro.app.ui.groups

import androidx.compose.runtime.MutableState
import com.fennotro.app.data.model.Group
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class GroupsRefreshAction(
    private val scope: CoroutineScope,
    private val isRefreshing: MutableState<Boolean>,
    private val groups: MutableState<List<Group>>
) : () -> Unit {
    override fun invoke() { scope.launch { refreshGroups(isRefreshing, groups) } }
}
