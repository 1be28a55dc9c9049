package com.fennotro.app.ui.chat

import androidx.compose.runtime.MutableState

import com.fennotro.app.data.model.Message

/**
 * Opens the edit dialog prefilled with the message text, after closing the message sheet.
 */
private class EditMessageAction(
    private val msg: Message,
    private val showMessageSheet: MutableState<Boolean>,
    private val editText: MutableState<String>,
    private val showEditDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showMessageSheet.value = false
        // Null content starts the editor empty.
        editText.value = msg.content ?: ""
        showEditDialog.value = true
    }
}
