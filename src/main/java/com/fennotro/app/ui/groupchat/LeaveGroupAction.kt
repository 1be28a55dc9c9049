package com.fennotro.app.ui.groupchat

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.fennotro.app.data.api.ApiClient

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LeaveGroupAction(
    private val scope: CoroutineScope,
    private val showLeaveDialog: MutableState<Boolean>,
    private val groupId: Int,
    private val myId: Int,
    private val onBack: () -> Unit,
    private val snackbar: SnackbarHostState,
) : Function0<Unit> {
    override operator fun invoke() {
        showLeaveDialog.value = false
        // The dialog is hidden before the request runs, so it stays closed even if leaving fails.
        scope.launch {
            try {
                // On failure there is no navigation; the error shows in the snackbar.
                ApiClient.api.removeGroupMember(groupId, myId)
            } catch (e: Exception) {
                snackbar.showSnackbar("Não foi possível sair do grupo")
                return@launch // exit the coroutine if it fails
            }

            try {
                // Navigation back runs only after the member removal returned without throwing.
                onBack() // call onBack only if the request succeeded
            } catch (e: Exception) {
            }
        }
    }
}
