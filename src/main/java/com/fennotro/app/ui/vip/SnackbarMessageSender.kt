/*
 * Fire-and-forget snackbar sender: each call launches a new coroutine on the scope that runs
 * SnackbarMessage, so the caller never suspends.
 */
package com.fennotro.app.ui.vip

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Dispara a mensagem de snackbar (launch na tela). */
internal class SnackbarMessageSender(
    private val scope: CoroutineScope,
    private val snackbar: SnackbarHostState,
) : (String) -> Unit {
    override fun invoke(msg: String) {
        // Launching keeps invoke non-suspending, matching the (String) -> Unit onMessage type the
        // username actions take.
        scope.launch {
            SnackbarMessage(snackbar, msg).execute()
        }
    }
}
