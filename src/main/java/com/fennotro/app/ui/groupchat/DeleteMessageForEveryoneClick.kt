package com.fennotro.app.ui.groupchat

import androidx.compose.runtime.MutableState

import com.fennotro.app.data.api.ApiClient
import com.fennotro.app.data.model.GroupMessage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Tap — hapus pesan untuk semua anggota.
 */
internal class DeleteMessageForEveryoneClick(
    private val scope: CoroutineScope,
    private val showMessageSheet: MutableState<Boolean>,
    private val groupId: Int,
    private val msg: GroupMessage,
    private val messages: MutableState<List<GroupMessage>>,
) : () -> Unit {
    /**
     * The local copy is marked is_deleted_for_all = 1 only after the server call returns; if the call
     * throws, the list is left unchanged and no error is shown.
     */
    override fun invoke() {
        showMessageSheet.value = false
        scope.launch {
            try {
                ApiClient.api.deleteGroupMessage(groupId, msg.id)
                // Tandai pesan lokal sebagai "deleted"
                try { messages.value = messages.value.map { m -> if (m.id == msg.id) m.copy(is_deleted_for_all = 1) else m } } catch (_: Exception) {}
            } catch (_: Exception) {}
        }
    }
}
