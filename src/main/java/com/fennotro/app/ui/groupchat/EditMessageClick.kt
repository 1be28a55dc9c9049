/*
 * Opens the edit dialog for a message by closing the action sheet, preloading the shared edit text
 * that SaveEditedMessageClick later sends, and then showing the dialog.
 */
package com.fennotro.app.ui.groupchat

import androidx.compose.runtime.MutableState

import com.fennotro.app.data.model.GroupMessage

/**
 * Tap — buka dialog edit teks pesan.
 */
internal class EditMessageClick(
    private val msg: GroupMessage,
    private val showMessageSheet: MutableState<Boolean>,
    private val editGroupMsgText: MutableState<String>,
    private val showEditGroupMsgDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showMessageSheet.value = false
        // Null content starts the editor empty.
        editGroupMsgText.value = msg.content ?: ""
        showEditGroupMsgDialog.value = true
    }
}
