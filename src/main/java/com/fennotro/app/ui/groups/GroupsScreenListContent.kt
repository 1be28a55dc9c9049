/*
 * Adds the group rows to a lazy list. The caller's already-filtered own groups come first under a
 * "My Groups" heading. Once the query has two or more characters, a searching label or a "Public
 * Groups" section follows. All state comes in as MutableState owned by the caller; this code reads
 * query, searching and publicResults and passes joinTarget on to the public rows' action.
 */
package com.fennotro.app.ui.groups

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.fennotro.app.data.model.Group

internal fun LazyListScope.GroupsScreenListContent(
    myFiltered: List<Group>,
    onOpenGroup: (id: Int, name: String, key: String) -> Unit,
    query: MutableState<String>,
    searching: MutableState<Boolean>,
    publicResults: MutableState<List<Group>>,
    joinTarget: MutableState<Group?>,
) {
    // When the filtered list is empty, the heading is skipped along with the rows, so no heading
    // appears without rows under it.
    if (myFiltered.isNotEmpty()) {
        item { Text("My Groups", color = MaterialTheme.colorScheme.onSurfaceVariant) }
        // Rows are keyed by MyGroupKey. Remembering on g and onOpenGroup keeps one click lambda
        // per row until either changes, and a null avatar_url is passed as an empty string.
        items(myFiltered, key = MyGroupKey) { g ->
            val openGroup = remember(g, onOpenGroup) {
                { onOpenGroup(g.id, g.name, g.avatar_url ?: "") }
            }
            GroupRow(g, onClick = openGroup)
            HorizontalDivider(Modifier.padding(start = 72.dp))
        }
    }

    // Public search only runs once the query has at least two characters.
    if (query.value.length >= 2) {
        // While searching is true, the label replaces the results, so earlier public results stay
        // hidden. A finished search with no results adds nothing.
        if (searching.value) {
            item { Text("Searching groups...", color = MaterialTheme.colorScheme.onSurfaceVariant) }
        } else if (publicResults.value.isNotEmpty()) {
            item { Text("Public Groups", color = MaterialTheme.colorScheme.onSurfaceVariant) }
            items(publicResults.value, key = PubGroupKey) { g ->
                val openGroup = remember(g, onOpenGroup) {
                    // Unlike own-group rows, public rows build their action through
                    // groupOpenAction, which also receives joinTarget.
                    groupOpenAction(g, onOpenGroup, joinTarget)
                }
                GroupRow(g, isPublic = true, onClick = openGroup)
                HorizontalDivider(Modifier.padding(start = 72.dp))
            }
        }
    }
}
