/*
 * Toggles the block state of one user through the API once the confirm dialog is accepted. It
 * closes the dialog and sets loading before the request starts, and clears loading after the
 * request finishes or fails.
 */
package com.fennotro.app.ui.components

import androidx.compose.runtime.MutableState
import com.fennotro.app.data.api.ApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class BlockConfirmAction(
    private val scope: CoroutineScope,
    private val showBlockConfirm: MutableState<Boolean>,
    private val blockLoading: MutableState<Boolean>,
    private val userId: Int,
    private val isBlocked: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showBlockConfirm.value = false
        blockLoading.value = true

        scope.launch {
            try {
                val api = ApiClient.api

                // The current value picks the call, so a blocked user is unblocked and the
                // reverse; isBlocked flips only after the call returns without throwing.
                if (isBlocked.value) {
                    api.unblockUser(userId)
                    isBlocked.value = false
                } else {
                    api.blockUser(userId)
                    isBlocked.value = true
                }

            } catch (_: Exception) {
                // On failure the block state is left as it was
            }

            blockLoading.value = false
        }
    }

}
