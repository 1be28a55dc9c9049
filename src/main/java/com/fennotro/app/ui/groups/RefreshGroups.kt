package com.fennotro.app.ui.groups

import androidx.compose.runtime.MutableState
import com.fennotro.app.data.api.ApiClient
import com.fennotro.app.data.model.Group

internal suspend fun refreshGroups(
    isRefreshing: MutableState<Boolean>,
    groups: MutableState<List<Group>>
) {
    // The flag is cleared only when load returns normally. If load throws, it stays set.
    isRefreshing.value = true
    load(groups)
    isRefreshing.value = false
}

/** Reloads the user's groups; a failure keeps the list shown, a null list becomes empty. */
internal suspend fun load(groups: MutableState<List<Group>>) {
    try { groups.value = ApiClient.api.getGroups().groups ?: emptyList() } catch (_: Exception) {}
}
