package com.fennotro.app.ui.share

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlin.jvm.internal.Lambda

/**
 * Trailing clear button for the search field, shown only while the query is non-empty.
 */
internal class ShareScreenClearButton(
    private val queryState: MutableState<String>,
) : Lambda<Unit>(2), Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        if ((changed and 0xb) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    529120082,
                    changed,
                    -1,
                    "com.fennotro.app.ui.share.ShareScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ShareActivity.kt:193)"
                )
            }
            // Any length counts, so a query of only spaces still shows the clear button.
            if (queryState.value.length > 0) {
                // The replace group keeps the remembered clear action's slot apart from the slots
                // used when the button is absent.
                composer.startReplaceGroup(1015830)
                var clearAction = composer.rememberedValue()
                // The action is created once per slot and reused on later recompositions, so
                // IconButton keeps getting the same onClick instance.
                if (clearAction === Composer.Empty) {
                    clearAction = ShareScreenClearQuery(queryState)
                    composer.updateRememberedValue(clearAction)
                }
                @Suppress("UNCHECKED_CAST")
                val onClear = clearAction as () -> Unit
                composer.endReplaceGroup()
                IconButton(
                    onClick = onClear,
                    content = `ComposableSingletons$ShareActivityKt`.`lambda-5`
                )
            }
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
