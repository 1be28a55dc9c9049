/*
 * Runs the message-edit flow as callable actions over shared Compose state. OpenEditDialogAction
 * hides the message sheet, fills the edit text with the message's content and shows the dialog.
 * EditMessageAction later hides that dialog and sends the trimmed text for the selected message to
 * the server. The edit text is written by the opener and read by the editor, so the opener must
 * run first for the dialog to start from the message's current content.
 */
package com.fennotro.app.ui.chat

import androidx.compose.runtime.MutableState

import com.fennotro.app.data.api.ApiClient
import com.fennotro.app.data.model.Message

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class EditMessageAction(private val scope: CoroutineScope, private val selectedMessageState: MutableState<Message?>, private val showEditDialogState: MutableState<Boolean>, private val peerId: Int, private val editTextState: MutableState<String>, private val messagesState: MutableState<List<Message>>) : () -> Unit {
    override fun invoke() {
        // With no selected message nothing happens, and the dialog stays open.
        selectedMessageState.value?.let { msg ->
            showEditDialogState.value = false
                        // The request runs in a coroutine, and any exception is swallowed, which
                        // leaves the dialog closed and the local list unchanged.
                        scope.launch {
                            try {
                                ApiClient.api.editPvMessage(msg.id, editTextState.value.trim(), peerId)
                                // The local list changes only after the server call returns: the
                                // message with the matching id gets the trimmed text, and copy
                                // keeps its other fields.
                                messagesState.value = messagesState.value.map { if (it.id == msg.id) it.copy(content = editTextState.value.trim()) else it }
                            } catch (_: Exception) {}
                        }
        }
    }
}

internal class OpenEditDialogAction(
    private val msg: Message,
    private val showMessageSheet: MutableState<Boolean>,
    private val editText: MutableState<String>,
    private val showEditDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showMessageSheet.value = false
        // A null content starts the editor with empty text.
        editText.value = msg.content ?: ""
        showEditDialog.value = true
    }
}
