package com.fennotro.app.ui.chat

import androidx.compose.runtime.MutableState
import com.fennotro.app.data.api.ApiClient
import com.fennotro.app.data.api.SearchUser
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

suspend fun searchUsersTask(
    query: MutableState<String>,
    searchResults: MutableState<List<SearchUser>>
) {
    // Debounce typing before querying the server
    delay(300)
    try {
        // Trims spaces and drops one leading @, so "  @ann " searches for "ann".
        val clean = query.value.trim().removePrefix("@")
        val resp = ApiClient.api.searchUsers(clean)
        // A null results field shows as an empty list.
        searchResults.value = resp.results ?: emptyList()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // A failed search clears the results, so those of an earlier query are not shown for this one.
        searchResults.value = emptyList()
    }
}
