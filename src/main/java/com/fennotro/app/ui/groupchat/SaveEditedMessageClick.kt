/*
 * Saves an edited message: with a message and non-blank edit text, it sends the trimmed text to
 * the server in a coroutine and then updates that message's content in the shared list.
 */
package com.fennotro.app.ui.groupchat

import androidx.compose.runtime.MutableState

import com.fennotro.app.data.api.ApiClient
import com.fennotro.app.data.model.GroupMessage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Tap — simpan teks hasil edit ke backend, update lokal.
 */
internal class SaveEditedMessageClick(
    private val msg: GroupMessage?,
    private val scope: CoroutineScope,
    private val editGroupMsgText: MutableState<String>,
    private val groupId: Int,
    private val messages: MutableState<List<GroupMessage>>,
    private val showEditGroupMsgDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        msg?.let {
            if (editGroupMsgText.value.isNotBlank()) {
                scope.launch {
                    try {
                        ApiClient.api.editGroupMessage(groupId, it.id, editGroupMsgText.value.trim())
                        // Only the entry with the same id changes, and this runs only if the call
                        // above did not throw.
                        try { messages.value = messages.value.map { m -> if (m.id == it.id) m.copy(content = editGroupMsgText.value.trim()) else m } } catch (_: Exception) {}
                    } catch (_: Exception) {}
                }
            }
        }
        // Runs right after launching, so the dialog closes before the server answers, and also on
        // a null message or blank text.
        showEditGroupMsgDialog.value = false
    }
}
