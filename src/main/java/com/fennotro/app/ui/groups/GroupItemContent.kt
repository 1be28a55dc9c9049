/*
 * Draws one row of a lazy list of groups. When invoked with an index, it looks up that group,
 * builds a click action that opens it, and draws the row followed by a divider inset 72 dp from
 * the start.
 */
package com.fennotro.app.ui.groups

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.fennotro.app.data.model.Group

internal class GroupItemContent(private val items: List<Group>, private val onOpenGroup: (Int, String, String) -> Unit) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val group = items[i]
        // Keyed on both the callback and the group, so the same action object is reused across
        // recompositions until either of them changes.
        val onClick = remember(onOpenGroup, group) { OpenGroupAction(onOpenGroup, group) }
        GroupRow(group, onClick = onClick)
        HorizontalDivider(Modifier.padding(start = 72.dp))
    }
}
