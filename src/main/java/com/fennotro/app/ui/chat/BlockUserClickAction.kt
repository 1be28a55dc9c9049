package com.fennotro.app.ui.chat

import androidx.compose.runtime.MutableState
import com.fennotro.app.data.api.ApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Confirm block: server-side block (failure is ignored) then back to the
 * previous screen either way.
 */
class BlockUserClickAction(
    private val scope: CoroutineScope,
    private val showBlockDialog: MutableState<Boolean>,
    private val peerId: Int,
    private val onBack: () -> Unit
) : () -> Unit {
    override fun invoke() {
        // The dialog is hidden before the request, so a slow call leaves no dialog open.
        showBlockDialog.value = false
        scope.launch {
            // Any exception is swallowed so onBack still runs.
            try { ApiClient.api.blockUser(peerId) } catch (_: Exception) {}
            onBack()
        }
    }
}
