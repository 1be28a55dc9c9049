/*
 * Click handler that closes the message sheet and copies the message text to the clipboard.
 */
package com.fennotro.app.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

import com.fennotro.app.data.model.Message

internal class CopyMessageContent(
    private val clipboardManager: ClipboardManager,
    private val msg: Message,
    private val showMessageSheet: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showMessageSheet.value = false
        // A null content copies an empty string rather than failing.
        clipboardManager.setText(AnnotatedString(msg.content ?: ""))
    }
}
