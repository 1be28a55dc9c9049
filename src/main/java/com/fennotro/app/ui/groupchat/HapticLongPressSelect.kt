/*
 * Handles a long press on a message by giving haptic feedback, selecting the message and opening
 * the message sheet.
 */
package com.fennotro.app.ui.groupchat

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import com.fennotro.app.data.model.GroupMessage

internal class HapticLongPressSelect(
    private val haptic: HapticFeedback,
    private val msg: GroupMessage,
    private val selectedMessage: MutableState<GroupMessage?>,
    private val showMessageSheet: MutableState<Boolean>,
) : (Offset) -> Unit {
    /**
     * The press offset is ignored; the action depends only on the message this instance was built
     * with.
     */
    override fun invoke(offset: Offset) {
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        selectedMessage.value = msg
        showMessageSheet.value = true
    }
}
