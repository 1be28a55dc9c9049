/*
 * Turns each drag move into text offsets, as fractions of the preview size, measured from the
 * press.
 */
package com.fennotro.app.ui.components

import androidx.compose.ui.input.pointer.PointerInputChange

class StickerTextDragChange(
    private val onTextOffsetChange: (Float, Float) -> Unit,
    private val startFracX: Float,
    private val startX: Float,
    private val previewPx: Float,
    private val startFracY: Float,
    private val startY: Float,
) : (PointerInputChange) -> Unit {
    /**
     * Example: previewPx 200, start 0.1, a 40 px move gives 0.1 + 0.2 = 0.3; a 100 px move gives
     * 0.6, clamped to 0.45.
     */
    override fun invoke(change: PointerInputChange) {
        change.consume()
        // Offsets are fractions of the preview size, clamped to ±0.45.
        onTextOffsetChange(
            (startFracX + (change.position.x - startX) / previewPx).coerceIn(-0.45f, 0.45f),
            (startFracY + (change.position.y - startY) / previewPx).coerceIn(-0.45f, 0.45f)
        )
    }
}
