/*
 * On release, fires the reply with a long-press haptic when the offset reached 70% of triggerPx
 * and the triggered flag is unset, then resets the offset and the flag either way.
 */
package com.fennotro.app.ui.groupchat

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

internal class SwipeReleaseAction(
    private val triggerPx: Float,
    private val triggered: MutableState<Boolean>,
    private val haptic: HapticFeedback,
    private val onReply: () -> Unit,
    private val swipeOffset: MutableState<Float>,
) : () -> Unit {
    override fun invoke() {
        // Reply once the swipe has passed 70% of the trigger distance.
        if (swipeOffset.value >= triggerPx * 0.7f && !triggered.value) {
            triggered.value = true
            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
            onReply()
        }
        // Runs on every release, whether or not a reply fired, so the next swipe starts from zero.
        swipeOffset.value = 0f
        triggered.value = false
    }
}
