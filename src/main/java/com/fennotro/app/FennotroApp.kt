/*
 * Root composable that acts as a screen state machine. It starts on Login or Main depending on the
 * stored session. A startup sequence runs at launch or after sign-in, and only then does started
 * become true. That flag gates what the launch intents asked for: each pending call, push or link
 * is consumed once and turned into a screen. Screens navigate by assigning screenState, and logout
 * resets started. The update fields filled during startup drive the update badge and UpdateDialog.
 */
package com.fennotro.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import com.fennotro.app.data.model.User
import com.fennotro.app.data.ws.WebSocketManager
import com.fennotro.app.ui.auth.LoginScreen
import com.fennotro.app.ui.auth.RegisterScreen
import com.fennotro.app.ui.call.CallScreen
import com.fennotro.app.ui.main.MainScreen
import com.fennotro.app.util.AppPreferences
import com.fennotro.app.ui.groupchat.GroupChatScreen
import com.fennotro.app.ui.groups.GroupCreateScreen
import com.fennotro.app.ui.groups.GroupJoinScreen
import com.fennotro.app.ui.chat.ChatScreen
import com.fennotro.app.util.fullUrl
import kotlinx.coroutines.launch

/**
 * The app's root: holds the screen, the signed-in user, the update offer and what the launch
 * intents asked for (a deep link, a tapped notification, an incoming call), which are opened
 * once the startup sequence has run.
 */
@Composable
fun FennotroApp(
    darkTheme: MutableState<Boolean?>,
    language: MutableState<String>,
    pendingDeepLink: MutableState<String?>,
    pushNav: MutableState<PushNav?>,
    incomingCall: MutableState<Screen.Call?>,
) {
    val context = LocalContext.current
    // This cast assumes the application class is MainApp. Any other class throws here.
    val sessionStore = (context.applicationContext as MainApp).sessionStore
    val scope = rememberCoroutineScope()
    // remember computes the first screen once, from the session as it stood at first composition.
    val screenState = remember { mutableStateOf<Screen>(if (sessionStore.isLoggedIn) Screen.Main else Screen.Login) }
    val currentUserState = remember { mutableStateOf<User?>(sessionStore.user) }
    val updateVersion = remember { mutableStateOf("") }
    val updateNotes = remember { mutableStateOf<String?>(null) }
    // A non-empty URL is what MainScreen shows as an available update.
    val updateUrl = remember { mutableStateOf("") }
    val showUpdateDialog = remember { mutableStateOf(false) }
    // Holds the sender id, title and avatar (empty string when absent) of a story. pushScreen sets
    // it and onStoryOpened clears it.
    val pendingStory = remember { mutableStateOf<Triple<Int, String, String>?>(null) }
    // Stays false until a startup sequence finishes, so pending intents are held back until then.
    val started = remember { mutableStateOf(false) }
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions(), IgnorePermissionResults)

    LaunchedEffect(Unit) {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices skip the
        // request.
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) permissionLauncher.launch(arrayOf(Manifest.permission.POST_NOTIFICATIONS))
        // A fresh sign-in takes the onSignedIn path instead, and that path also sets started.
        if (sessionStore.isLoggedIn) {
            StoredSessionStartup(sessionStore, scope, pendingDeepLink, currentUserState, screenState, context,
                updateVersion, updateNotes, updateUrl, showUpdateDialog).run()
            started.value = true
        }
    }
    // Collects WebSocket events for the whole lifetime of this composition, whichever screen is
    // showing.
    LaunchedEffect(Unit) { WebSocketManager.events.collect(IncomingCallOfferCollector(currentUserState, screenState)) }
    // The effect restarts whenever any key changes. A value that arrives before startup therefore
    // waits until started turns true. Each value is set to null before use, so it is handled once.
    LaunchedEffect(started.value, incomingCall.value, pushNav.value, pendingDeepLink.value) {
        if (!started.value) return@LaunchedEffect
        // If several values are pending, each one assigns the screen in turn. The deep link
        // resolves in a launched coroutine, so its screen lands last.
        incomingCall.value?.let { call ->
            incomingCall.value = null
            val me = currentUserState.value
            // The launch intent does not carry the user's own name and avatar, so they are filled
            // in from the signed-in user.
            screenState.value = call.copy(myName = me?.display_name, myAvatar = me?.avatar_url)
        }
        pushNav.value?.let { nav ->
            pushNav.value = null
            screenState.value = pushScreen(nav, pendingStory)
        }
        pendingDeepLink.value?.let { url ->
            pendingDeepLink.value = null
            openDeepLink(scope, screenState, context, currentUserState, url)
        }
    }

    val onSignedIn: () -> Unit = {
        scope.launch {
            SignInStartup(sessionStore, scope, pendingDeepLink, currentUserState, screenState, context,
                updateVersion, updateNotes, updateUrl, showUpdateDialog).run()
            // This is set only after run() returns, so pending intents open once startup has
            // finished.
            started.value = true
        }
    }
    // Handed to the profile tab of the main screen.
    val onLogout: () -> Unit = {
        scope.launch {
            LogoutSequence(sessionStore, currentUserState, screenState).run()
            // Closes the gate again, so a later sign-in reruns startup before any pending intent
            // is opened.
            started.value = false
        }
    }

    val screen = screenState.value
    // On Login and Main, back is left to the system. Register goes back to Login, and every other
    // screen goes back to Main.
    BackHandler(enabled = screen != Screen.Login && screen != Screen.Main) {
        screenState.value = if (screen == Screen.Register) Screen.Login else Screen.Main
    }
    when (screen) {
        // The token is saved before onSignedIn starts the sign-in startup.
        Screen.Login -> LoginScreen(sessionStore::saveToken, onSignedIn, onRegister = { screenState.value = Screen.Register })
        Screen.Register -> RegisterScreen(onBack = { screenState.value = Screen.Login }, sessionStore::saveToken, onSignedIn)
        is Screen.Call -> CallScreen(
            peerId = screen.peerId, callType = screen.callType, incoming = screen.incoming, incomingSdp = screen.incomingSdp,
            callerName = screen.callerName, callerAvatar = screen.callerAvatar,
            myId = currentUserState.value?.id ?: 0, myName = screen.myName ?: "", myAvatar = screen.myAvatar ?: "",
            callId = screen.callId, onEnd = { screenState.value = Screen.Main },
        )
        is Screen.GroupChat -> GroupChatScreen(
            screen.groupId, screen.groupName, screen.groupAvatar, myId = currentUserState.value?.id ?: 0,
            onBack = { screenState.value = Screen.Main }, onOpenInvite = { screenState.value = Screen.GroupJoin(it) },
            onOpenChat = { id, name, avatar -> screenState.value = Screen.Chat(id, name, avatar) },
        )
        is Screen.GroupJoin -> GroupJoinScreen(
            screen.inviteCode, onJoined = { id, name, avatar -> screenState.value = Screen.GroupChat(id, name, avatar) },
            onBack = { screenState.value = Screen.Main },
        )
        Screen.GroupCreate -> GroupCreateScreen(
            onBack = { screenState.value = Screen.Main },
            onGroupCreated = { screenState.value = Screen.GroupChat(it.id, it.name, it.avatar_url) },
        )
        // An empty avatar from the chat list becomes null before it reaches Chat or GroupChat.
        Screen.Main -> MainScreen(
            onOpenChat = { id, name, avatar -> screenState.value = Screen.Chat(id, name, avatar.ifEmpty { null }) },
            onThemeChange = { dark -> darkTheme.value = dark; AppPreferences(context).theme = if (dark) "dark" else "light" },
            onLanguageChange = { lang -> language.value = lang; AppPreferences(context).language = lang },
            currentLanguage = language.value,
            currentDark = darkTheme.value,
            currentUser = currentUserState.value,
            // The list reloads once the startup sequence has run for this session.
            chatsReloadKey = if (started.value) 1 else 0,
            onOpenGroup = { id, name, avatar -> screenState.value = Screen.GroupChat(id, name, avatar.ifEmpty { null }) },
            onCreateGroup = { screenState.value = Screen.GroupCreate },
            pendingStory = pendingStory.value,
            onStoryOpened = { pendingStory.value = null },
            onLogout = onLogout,
            onUserUpdated = { currentUserState.value = it; sessionStore.saveUser(it) },
            hasUpdate = updateUrl.value.isNotEmpty(),
            onUpdateClick = { showUpdateDialog.value = true },
        )
        is Screen.Chat -> ChatScreen(screen.peerId, screen.peerName, screen.peerAvatar, myId = currentUserState.value?.id ?: 0,
            onBack = { screenState.value = Screen.Main },
            onStartCall = { id, type ->
                val me = currentUserState.value
                screenState.value = Screen.Call(peerId = id, callType = type, incoming = false, incomingSdp = null,
                    callerName = screen.peerName, callerAvatar = screen.peerAvatar, myName = me?.display_name, myAvatar = me?.avatar_url)
            },
            onNavigateToGroup = { code -> screenState.value = Screen.GroupJoin(code) })
    }

    // The dialog sits on top of whichever screen is current.
    if (showUpdateDialog.value) UpdateDialog(updateVersion, updateNotes, updateUrl, showUpdateDialog)
}

/**
 * Shows the update offer. Confirm hides the dialog and opens the full download URL in a viewer.
 * Both buttons and an outside dismiss only clear showUpdateDialog, so the update fields stay set.
 */
@Composable
internal fun UpdateDialog(
    updateVersion: MutableState<String>,
    updateNotes: MutableState<String?>,
    updateUrl: MutableState<String>,
    showUpdateDialog: MutableState<Boolean>,
) {
    val context = LocalContext.current
    AlertDialog(
        onDismissRequest = { showUpdateDialog.value = false },
        title = { Text("Nova versão ${updateVersion.value}") },
        text = { Text(updateNotes.value ?: "Uma nova versão do Fennotro está disponível.") },
        confirmButton = {
            TextButton(onClick = {
                showUpdateDialog.value = false
                try {
                    // If no app can open the URL, the exception is swallowed and nothing opens.
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(fullUrl(updateUrl.value))))
                } catch (_: Exception) {
                }
            }) { Text("Atualizar") }
        },
        dismissButton = { TextButton(onClick = { showUpdateDialog.value = false }) { Text("Depois") } },
    )
}
