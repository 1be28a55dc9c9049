/*
 * Adds each drag delta to the shared swipe offset, clamped between zero and triggerPx; the pointer
 * change itself is not used.
 */
package com.fennotro.app.ui.groupchat

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputChange

import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost

internal class SwipeDragAction(
    private val triggerPx: Float,
    private val swipeOffset: MutableState<Float>,
) : (PointerInputChange, Float) -> Unit {
    override fun invoke(change: PointerInputChange, drag: Float) {
        // With triggerPx 100, an offset of 90 and a drag of 20 gives 100; an offset of 10 and a
        // drag of -30 gives 0.
        if (drag > 0f) swipeOffset.value = (swipeOffset.value + drag).coerceAtMost(triggerPx)
        else swipeOffset.value = (swipeOffset.value + drag).coerceAtLeast(0f)
    }
}
