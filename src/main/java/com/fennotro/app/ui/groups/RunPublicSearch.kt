/*
 * Waits 400 ms, then searches public groups for the current query text. It stores the results
 * after removing any group whose id is already in the user's list.
 */
package com.fennotro.app.ui.groups

import androidx.compose.runtime.MutableState
import com.fennotro.app.data.api.ApiClient
import com.fennotro.app.data.model.Group
import kotlinx.coroutines.delay

internal suspend fun runPublicSearch(
    searching: MutableState<Boolean>,
    query: MutableState<String>,
    groups: MutableState<List<Group>>,
    publicResults: MutableState<List<Group>>
) {
    // Debounce before querying the server
    delay(400)
    searching.value = true
    try {
        // Reads query.value after the delay, so the text as it stands then is what gets searched.
        val res = ApiClient.api.searchPublicGroups(query.value)
        // Hide public groups the user already belongs to
        val currentIds = groups.value.map { it.id }.toSet()
        // A null list becomes empty. For example, if groups holds ids 3 and 7 and the search
        // returns 3 and 5, only 5 is kept.
        publicResults.value = (res.groups ?: emptyList()).filter { it.id !in currentIds }
    } catch (_: Exception) {}
    // Reached after success or a caught exception. On failure, the previous results stay shown.
    searching.value = false
}
