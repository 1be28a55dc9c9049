/*
 * Starts a reply by closing the action sheet and storing the tapped message in replyingTo,
 * replacing any earlier reply target.
 */
package com.fennotro.app.ui.groupchat

import androidx.compose.runtime.MutableState

import com.fennotro.app.data.model.GroupMessage

/**
 * Tap — mulai reply ke pesan ini.
 */
internal class ReplyToMessageClick(
    private val msg: GroupMessage,
    private val showMessageSheet: MutableState<Boolean>,
    private val replyingTo: MutableState<GroupMessage?>,
) : () -> Unit {
    override fun invoke() {
        showMessageSheet.value = false; replyingTo.value = msg
    }
}
