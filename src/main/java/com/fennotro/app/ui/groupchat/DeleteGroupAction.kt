/*
 * Acts as a no-argument callback that hides the delete dialog, deletes the group through the API
 * in a coroutine, and calls onBack once the request returns.
 */
package com.fennotro.app.ui.groupchat

import androidx.compose.runtime.MutableState

import com.fennotro.app.data.api.ApiClient

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DeleteGroupAction(
    private val scope: CoroutineScope,
    private val showDeleteDialog: MutableState<Boolean>,
    private val groupId: Int,
    private val onBack: () -> Unit
) : Function0<Unit> {
    override operator fun invoke() {
        showDeleteDialog.value = false
        scope.launch {
            try {
                ApiClient.api.deleteGroup(groupId)
            } catch (e: Exception) {
                // A failed delete ends here without leaving the screen.
                return@launch
            }

            try {
                onBack()
            } catch (e: Exception) {
            }
        }
    }
}
