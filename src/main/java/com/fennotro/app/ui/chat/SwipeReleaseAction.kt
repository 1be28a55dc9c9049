package com.fennotro.app.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

/**
 * If the swipe crossed 50% of the trigger threshold, fire haptics + onReply;
 * then zero the offset and reset the flag.
 */
class SwipeReleaseAction(
    private val triggerPx: Float,
    private val triggered: MutableState<Boolean>,
    private val haptic: HapticFeedback,
    private val onReply: () -> Unit,
    private val swipeOffset: MutableState<Float>
) : () -> Unit {
    override fun invoke() {
        // With triggerPx = 100, releasing at 50 or more fires the reply; the flag check stops a
        // second fire.
        if (swipeOffset.value >= triggerPx * 0.5f && !triggered.value) {
            triggered.value = true
            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
            onReply()
        }
        // Reset runs whether or not the reply fired, so each release starts from zero.
        swipeOffset.value = 0f
        triggered.value = false
    }
}
