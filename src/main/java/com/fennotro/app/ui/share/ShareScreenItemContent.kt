package com.fennotro.app.ui.share

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Lambda

/**
 * Item content for each list row. It builds one TargetRow per target, wired to a contact send
 * action.
 */
class ShareScreenItemContent(
    private val items: List<ShareTarget>,
    private val sendingState: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val sharedUri: Uri?,
    private val sharedText: String?,
    private val mimeType: String?,
    private val fileName: String?,
    private val onDismiss: () -> Unit,
    private val errorState: MutableState<String>,
    private val sentToState: MutableState<String>,
) : Lambda<Unit>(4), Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        var dirty: Int
        // Flag 4 or 2 is recorded for the item scope only when the caller has not already given
        // its change state.
        if ((changed and 6) == 0) {
            dirty = changed or (if (composer.changed(itemScope)) 4 else 2)
        } else {
            dirty = changed
        }
        // The index gets flag 32 if changed and 16 if not, in the bits above the item-scope flags.
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // 146 is 0x80 plus 0x10 plus 0x02, meaning both arguments are unchanged; the row is
        // skipped only then and only if the composer permits it.
        if ((dirty and 0x93) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)"
                )
            }
            // Throws if index is outside items, so items must be the same list the row count came
            // from.
            val target = items[index]
            composer.startReplaceGroup(-1235462118)
            // The row is disabled while a send is in flight, so a second tap cannot start another
            // send at the same time.
            TargetRow(
                target,
                !sendingState.value,
                ShareScreenContactSendAction(
                    target = target,
                    scope = scope,
                    sendingState = sendingState,
                    context = context,
                    sharedUri = sharedUri,
                    sharedText = sharedText,
                    mimeType = mimeType,
                    fileName = fileName,
                    onDismiss = onDismiss,
                    errorState = errorState,
                    sentToState = sentToState
                )
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
