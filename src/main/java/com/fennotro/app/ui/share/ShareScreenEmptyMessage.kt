/*
 * Chooses a centred hint text from the current query. Fewer than two non-blank characters show a
 * prompt to type a name or @username. Anything longer shows a not-found line that quotes the
 * query.
 */
package com.fennotro.app.ui.share

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

@Composable
internal fun ShareScreenEmptyMessage(queryState: MutableState<String>) {
    // The query is trimmed before measuring, so "  a " counts as 1 character and still shows the
    // prompt. "ana " becomes "ana" and is quoted in the not-found line.
    val message = if (queryState.value.trim().length < 2) {
        "Digite o nome ou @username de quem vai receber"
    } else {
        "Ningu\u00e9m encontrado com \"" + queryState.value.trim() + '"'
    }
    Text(
        text = message,
        modifier = Modifier.fillMaxWidth().padding(32.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        textAlign = TextAlign.Center
    )
}
