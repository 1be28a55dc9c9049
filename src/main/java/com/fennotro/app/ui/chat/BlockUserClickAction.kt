package com.fennotro.app.ui.chat

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.fennotro.app.data.api.ApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Confirm block: server-side block, then back to the previous screen; on a
 * failure the chat stays open and a snackbar says so.
 */
class BlockUserClickAction(
    private val scope: CoroutineScope,
    private val showBlockDialog: MutableState<Boolean>,
    private val peerId: Int,
    private val onBack: () -> Unit,
    private val snackbarHostState: SnackbarHostState,
) : () -> Unit {
    override fun invoke() {
        // The dialog is hidden before the request, so a slow call leaves no dialog open.
        showBlockDialog.value = false
        scope.launch {
            val blocked = try { ApiClient.api.blockUser(peerId).ok } catch (_: Exception) { false }
            if (blocked) onBack() else snackbarHostState.showSnackbar("Erro ao bloquear usuário")
        }
    }
}
