/*
 * Lays out the groups screen body: a search field on top and, below it, either a centred spinner
 * or the lazy list from GroupsScreenListContent. Every keystroke is written into the shared query
 * state, so the list recomposes as the user types. The spinner is chosen only while loading is
 * true and groups is still empty. The remaining state holders are passed straight through to the
 * list.
 */
package com.fennotro.app.ui.groups

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.fennotro.app.data.model.Group
import com.fennotro.app.ui.theme.fennotroBlue

@Composable
internal fun BoxScope.GroupsScreenPullToRefreshContent(
    query: MutableState<String>,
    loading: MutableState<Boolean>,
    groups: MutableState<List<Group>>,
    myFiltered: List<Group>,
    onOpenGroup: (id: Int, name: String, key: String) -> Unit,
    searching: MutableState<Boolean>,
    publicResults: MutableState<List<Group>>,
    joinTarget: MutableState<Group?>,
) {
    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // This writes query directly. Typing "a" leaves only my groups, while "ab" passes the
        // two-character check and brings in the public section.
        OutlinedTextField(
            value = query.value,
            onValueChange = { query.value = it },
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 8.dp),
            placeholder = { Text("Search…") },
            shape = RoundedCornerShape(24.dp),
            singleLine = true
        )

        // With loading true and zero groups, the spinner shows. With loading true and five groups
        // already loaded, the list stays visible during the refresh.
        if (loading.value && groups.value.isEmpty()) {
            Box(Modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator(color = fennotroBlue) }
        } else {
            // groups is used only in the spinner check above. The list receives myFiltered, which
            // the caller computes.
            LazyColumn(Modifier.fillMaxSize()) {
                GroupsScreenListContent(
                    myFiltered = myFiltered,
                    onOpenGroup = onOpenGroup,
                    query = query,
                    searching = searching,
                    publicResults = publicResults,
                    joinTarget = joinTarget
                )
            }
        }
    }
}
