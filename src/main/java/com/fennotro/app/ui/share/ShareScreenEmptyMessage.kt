package com.fennotro.app.ui.share

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlin.jvm.internal.Lambda

/**
 * Single list item shown when there are no targets to list. The text depends on whether the
 * trimmed query is long enough to search.
 */
internal class ShareScreenEmptyMessage(
    private val queryState: MutableState<String>,
) : Lambda<Unit>(3), Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        itemScope: LazyItemScope,
        composer: Composer,
        changed: Int
    ) {
        // The 0x51 mask is used here, unlike the 0xb mask in the button slots, because this slot
        // also receives the item scope.
        if ((changed and 0x51) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    1690637583,
                    changed,
                    -1,
                    "com.fennotro.app.ui.share.ShareScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ShareActivity.kt:224)"
                )
            }
            // Under two characters after trimming shows a prompt to type a name or @username. For
            // example, " a " trims to "a", length 1, so the prompt appears.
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
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
