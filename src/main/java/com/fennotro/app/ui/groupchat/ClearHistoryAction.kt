/*
 * Acts as a no-argument callback that clears a group's chat history on the server and then mirrors
 * that in shared Compose state.
 */
package com.fennotro.app.ui.groupchat

import androidx.compose.runtime.MutableState

import com.fennotro.app.data.api.ApiClient
import com.fennotro.app.data.model.GroupMessage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ClearHistoryAction(
    private val scope: CoroutineScope,
    private val showClearConfirm: MutableState<Boolean>,
    private val groupId: Int,
    private val messages: MutableState<List<GroupMessage>>,
    private val clearHistoryDone: MutableState<Boolean>
) : Function0<Unit> {
    override operator fun invoke() {
        showClearConfirm.value = false
        scope.launch {
            try {
                ApiClient.api.clearGroupHistory(groupId)
            } catch (e: Exception) {
                // Any exception from the request ends the coroutine here, so the local list and
                // the done flag stay unchanged.
                return@launch
            }

            try {
                messages.value = emptyList()
                clearHistoryDone.value = true
            } catch (e: Exception) {
            }
        }
    }
}
