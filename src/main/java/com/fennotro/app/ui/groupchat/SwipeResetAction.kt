/*
 * Clears the shared swipe offset and triggered flag, the same reset that a release ends with.
 */
package com.fennotro.app.ui.groupchat

import androidx.compose.runtime.MutableState

internal class SwipeResetAction(
    private val triggered: MutableState<Boolean>,
    private val swipeOffset: MutableState<Float>,
) : () -> Unit {
    override fun invoke() {
        swipeOffset.value = 0f
        triggered.value = false
    }
}
