/*
 * Waits for a press, consumes it, then follows that pointer's drag, feeding each move to a handler
 * built from the text offsets and press position captured at that moment.
 */
package com.fennotro.app.ui.components

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

internal suspend fun AwaitPointerEventScope.awaitStickerTextDrag(
    offsetXState: State<Float>,
    offsetYState: State<Float>,
    onTextOffsetChange: (Float, Float) -> Unit,
    previewPx: Float,
) {
    // requireUnconsumed = false lets the drag begin even when another handler already consumed the
    // press.
    val down = awaitFirstDown(requireUnconsumed = false)
    down.consume()
    drag(
        down.id,
        onDrag = StickerTextDragChange(
            onTextOffsetChange,
            offsetXState.value,
            down.position.x,
            previewPx,
            offsetYState.value,
            down.position.y,
        )
    )
}
