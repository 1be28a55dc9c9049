/*
 * Logs the user out in a fixed order. The socket is closed first, end-to-end state is reset on the
 * IO dispatcher, and then the stored session and current user are cleared and the Login screen is
 * shown.
 */
package com.fennotro.app

import androidx.compose.runtime.MutableState
import com.fennotro.app.data.SessionStore
import com.fennotro.app.data.e2e.E2E
import com.fennotro.app.data.model.User
import com.fennotro.app.data.ws.WebSocketManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class LogoutSequence(
    private val sessionStore: SessionStore,
    private val currentUserState: MutableState<User?>,
    private val screenState: MutableState<Screen>
) {
    suspend fun run(): Unit {
        WebSocketManager.disconnect()
        withContext(Dispatchers.IO) {
            E2E.resetOnLogout()
        }
        sessionStore.clear()
        currentUserState.value = null
        screenState.value = Screen.Login
    }
}
