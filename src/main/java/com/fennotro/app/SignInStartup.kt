/*
 * Finishes startup after sign-in by refreshing the profile from the API, then opening the
 * WebSocket and registering the FCM token. A pending deep link is consumed and opened instead of
 * the Main screen. The update check and its dialog state are wired up only when there is no deep
 * link.
 */
package com.fennotro.app

import android.content.Context
import androidx.compose.runtime.MutableState
import com.fennotro.app.data.SessionStore
import com.fennotro.app.data.api.ApiClient
import com.fennotro.app.data.model.User
import com.fennotro.app.data.ws.WebSocketManager
import kotlinx.coroutines.CoroutineScope

internal class SignInStartup(
    private val sessionStore: SessionStore,
    private val scope: CoroutineScope,
    private val pendingDeepLink: MutableState<String?>?,
    private val currentUserState: MutableState<User?>,
    private val screenState: MutableState<Screen>,
    private val context: Context,
    private val updateVersion: MutableState<String>,
    private val updateNotes: MutableState<String?>,
    private val updateUrl: MutableState<String>,
    private val showUpdateDialog: MutableState<Boolean>
) {
    suspend fun run(): Unit {
        try {
            val me = ApiClient.api.getMe()
            // A response with no user leaves the current user and the saved session as they were.
            me.user?.let {
                currentUserState.value = it
                sessionStore.saveUser(it)
            }
        } catch (e: Exception) {
            // Keep the cached session if the profile request fails
        }

        WebSocketManager.connect()
        registerFcmToken(scope)
        
        // Handle deep link after login
        val deepLink = pendingDeepLink?.value
        if (deepLink != null) {
            // The link is cleared before it is opened so the same link is not handled again.
            pendingDeepLink?.value = null
            openDeepLink(scope, screenState, context, currentUserState, deepLink)
        } else {
            screenState.value = Screen.Main
            checkForUpdate(UpdateOfferHandler(updateVersion, updateNotes, updateUrl, showUpdateDialog))
        }
    }
}
