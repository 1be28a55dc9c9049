/*
 * Attaches a long-press handler to a message's pointer input, passing its state on to
 * HapticLongPressSelect.
 */
package com.fennotro.app.ui.groupchat

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.input.pointer.PointerInputScope
import com.fennotro.app.data.model.GroupMessage

internal class HapticLongPressGesture(
    private val haptic: HapticFeedback,
    private val msg: GroupMessage,
    private val selectedMessage: MutableState<GroupMessage?>,
    private val showMessageSheet: MutableState<Boolean>,
) {
    /**
     * Called as a PointerInputScope extension inside a pointerInput block; only long presses are
     * handled, and other taps do nothing.
     */
    suspend operator fun PointerInputScope.invoke() {
        detectTapGestures(onLongPress = HapticLongPressSelect(haptic, msg, selectedMessage, showMessageSheet))
    }
}
