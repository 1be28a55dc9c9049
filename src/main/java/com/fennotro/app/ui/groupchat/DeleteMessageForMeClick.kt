/*
 * Hides a group message for this user only: it closes the action sheet, drops the message from the
 * shared messages list at once, then asks the server in a coroutine to delete it in "me" mode.
 */
package com.fennotro.app.ui.groupchat

import androidx.compose.runtime.MutableState

import com.fennotro.app.data.api.ApiClient
import com.fennotro.app.data.model.GroupMessage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Tap — hapus pesan hanya dari tampilan user ini.
 */
internal class DeleteMessageForMeClick(
    private val msg: GroupMessage,
    private val scope: CoroutineScope,
    private val showMessageSheet: MutableState<Boolean>,
    private val messages: MutableState<List<GroupMessage>>,
    private val groupId: Int,
) : () -> Unit {
    override fun invoke() {
        showMessageSheet.value = false
        val msgId = msg.id
        // Sembunyikan secara lokal
        messages.value = messages.value.filter { it.id != msgId }
        scope.launch {
            try {
                // Any exception is caught and ignored, so the message stays hidden locally even if
                // the request fails.
                ApiClient.api.deleteGroupMessage(groupId, msgId, "me")
            } catch (_: Exception) {}
        }
    }
}
