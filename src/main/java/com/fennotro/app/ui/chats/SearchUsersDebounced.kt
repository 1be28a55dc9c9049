/*
 * After a short wait, replaces the search results with the server's matches for the query, or with
 * an empty list on failure.
 */
package com.fennotro.app.ui.chats

import androidx.compose.runtime.MutableState
import com.fennotro.app.data.api.ApiClient
import com.fennotro.app.data.api.SearchUser
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

suspend fun searchUsersDebounced(
    query: MutableState<String>,
    searchResults: MutableState<List<SearchUser>>
) {
    // The query is read only after this wait, so the request uses its latest text.
    delay(300)
    try {
        searchResults.value = ApiClient.api.searchUsers(query.value).results ?: emptyList()
    } catch (e: CancellationException) {
        // Rethrown so the generic catch below does not swallow cancellation.
        throw e
    } catch (e: Exception) {
        searchResults.value = emptyList()
    }
}
