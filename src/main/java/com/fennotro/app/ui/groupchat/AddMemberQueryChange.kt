package com.fennotro.app.ui.groupchat

import androidx.compose.runtime.MutableState
import com.fennotro.app.data.api.ApiClient
import com.fennotro.app.data.api.SearchUser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AddMemberQueryChange(
    private val scope: CoroutineScope,
    private val addMemberQuery: MutableState<String>,
    private val addMemberResults: MutableState<List<SearchUser>>,
) : (String) -> Unit {
    override fun invoke(q: String) {
        // The query updates at once, before any search result arrives.
        setAddMemberQuery(addMemberQuery, q)
        // Each keystroke starts its own search; a reply that comes back after the text has changed
        // is dropped, so a slower earlier reply never overwrites the results of a later query.
        scope.launch {
            // Queries shorter than two characters clear the results instead of searching
            if (q.length < 2) {
                setAddMemberResults(addMemberResults, emptyList())
                return@launch
            }
            val response = try {
                ApiClient.api.searchUsers(q)
            } catch (e: Exception) {
                // On a search error the previous results stay shown.
                return@launch
            }
            if (addMemberQuery.value != q) return@launch
            try {
                val list = response.results
                setAddMemberResults(addMemberResults, list ?: emptyList())
            } catch (ignored: Exception) {
            }
        }
    }
}
