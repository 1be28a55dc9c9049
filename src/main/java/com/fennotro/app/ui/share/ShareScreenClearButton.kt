package com.fennotro.app.ui.share

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * Trailing clear button for the search field, shown only while the query is non-empty.
 */
@Composable
internal fun ShareScreenClearButton(queryState: MutableState<String>) {
    // Any length counts, so a query of only spaces still shows the clear button.
    if (queryState.value.length > 0) {
        // The action is created once and reused on later recompositions, so IconButton keeps
        // getting the same onClick instance.
        val onClear = remember(queryState) { ShareScreenClearQuery(queryState) }
        IconButton(onClick = onClear) {
            Icon(Icons.Default.Close, contentDescription = "Limpar busca")
        }
    }
}
