package com.fennotro.app.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputChange
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost

/**
 * Update body run on each drag delta: accumulates into swipeOffset, clamped
 * to [0, triggerPx] while dragging right and floored at 0 (no negative
 * offset) when dragging left.
 */
class SwipeDragHandler(
    private val triggerPx: Float,
    private val swipeOffset: MutableState<Float>
) : (PointerInputChange, Float) -> Unit {
    override fun invoke(change: PointerInputChange, dragAmount: Float) {
        // Right deltas add up to at most triggerPx: at 90 with triggerPx 100, a delta of 30 gives
        // 100.
        if (dragAmount > 0) {
            swipeOffset.value = (swipeOffset.value + dragAmount).coerceAtMost(triggerPx)
        } else {
            // Left deltas shrink the offset but never below 0: at 10, a delta of -30 gives 0.
            swipeOffset.value = (swipeOffset.value + dragAmount).coerceAtLeast(0f)
        }
    }
}
