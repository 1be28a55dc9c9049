/*
 * Copies a group message's text to the clipboard on tap, after closing the message action sheet
 * through the shared showMessageSheet flag.
 */
package com.fennotro.app.ui.groupchat

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

import com.fennotro.app.data.model.GroupMessage

/**
 * Tap — salin teks pesan ke clipboard.
 */
internal class CopyMessageClick(
    private val clipboardManager: ClipboardManager,
    private val msg: GroupMessage,
    private val showMessageSheet: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showMessageSheet.value = false
        // A message with null content puts empty text on the clipboard.
        clipboardManager.setText(AnnotatedString(msg.content ?: ""))
    }
}
