/*
 * Runs the clear-history confirm: it marks clearingHistory, asks the server to clear the history
 * with peerId, and only on an ok reply empties the shown list, saved messages and pending queue.
 * Each outcome closes the dialog and shows a snackbar, and the flag is reset in finally.
 */
package com.fennotro.app.ui.chat

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.fennotro.app.data.MessageCache
import com.fennotro.app.data.api.ApiClient
import com.fennotro.app.data.model.Message
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** "Limpar tudo" confirm: clear on server + local cache, then close dialog. */
class ClearHistoryClickAction(
    private val scope: CoroutineScope,
    private val clearingHistory: MutableState<Boolean>,
    private val peerId: Int,
    private val cache: MessageCache,
    private val snackbarHostState: SnackbarHostState,
    private val messages: MutableState<List<Message>>,
    private val showClearHistoryDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Set before launching so the button spinner shows at once, ahead of the network call.
        clearingHistory.value = true
        scope.launch {
            try {
                val response = ApiClient.api.clearPvHistory(peerId)
                if (response.ok) {
                    // Local state is cleared only after the server confirms.
                    messages.value = emptyList()
                    cache.saveMessages(peerId, emptyList())
                    cache.clearPending(peerId)
                    showClearHistoryDialog.value = false
                    snackbarHostState.showSnackbar("Conversa limpa com sucesso")
                } else {
                    showClearHistoryDialog.value = false
                    snackbarHostState.showSnackbar("Erro ao limpar conversa")
                }
            } catch (_: Exception) {
                showClearHistoryDialog.value = false
                snackbarHostState.showSnackbar("Erro ao limpar conversa")
            } finally {
                // Runs after success, an error reply or an exception alike, so the spinner always
                // stops.
                clearingHistory.value = false
            }
        }
    }
}
