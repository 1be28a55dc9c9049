package com.fennotro.app.ui.share

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlin.jvm.internal.Lambda

/**
 * Content slot for the share screen's close button; tapping it calls onDismiss with no extra work
 * in between.
 */
internal class ShareScreenCloseButtonContent(
    private val onDismiss: () -> Unit,
) : Lambda<Unit>(2), Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        // Recomposition is skipped only when the masked change flags equal 2 and the composer
        // reports it may skip; otherwise the button is emitted again.
        if ((changed and 0xb) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1229391316,
                    changed,
                    -1,
                    "com.fennotro.app.ui.share.ShareScreen.<anonymous>.<anonymous> (ShareActivity.kt:165)"
                )
            }
            IconButton(
                onClick = onDismiss,
                content = `ComposableSingletons$ShareActivityKt`.`lambda-2`
            )
            // Tracing may have started while the button was emitted, so the check is repeated here
            // rather than reusing the earlier result.
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
