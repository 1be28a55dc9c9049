package com.fennotro.app.ui.chat

import androidx.compose.runtime.MutableState

/**
 * Zeros the swipe offset and resets the flag.
 */
class SwipeResetAction(
    private val triggered: MutableState<Boolean>,
    private val swipeOffset: MutableState<Float>
) : () -> Unit {
    override fun invoke() {
        // Used when the gesture ends without a release, such as a cancelled drag.
        swipeOffset.value = 0f
        triggered.value = false
    }
}
