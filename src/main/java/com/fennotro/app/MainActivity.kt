/*
 * The single activity that hosts the Compose UI. It owns three states (incoming call, push
 * navigation and deep link) and passes them to FennotroApp. handleIntent turns a launching or new
 * intent into at most one of them, with a call first, then a push, then an ACTION_VIEW link. Theme
 * and language are read from AppPreferences when the activity is created. FennotroApp later
 * changes them through the same states.
 */
package com.fennotro.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import com.fennotro.app.ui.theme.FennotroTheme
import com.fennotro.app.util.AppPreferences
import com.fennotro.app.util.AppStrings
import com.fennotro.app.util.LocalStrings

/**
 * The launcher. Notifications reopen it (single top) with incoming-call or push extras, and links
 * arrive as ACTION_VIEW; each is handed to FennotroApp, which opens it once signed in.
 */
class MainActivity : ComponentActivity() {
    /**
     * These are fields so that onNewIntent can write them while the composition observes them.
     */
    private val pendingDeepLink = mutableStateOf<String?>(null)
    private val pushNav = mutableStateOf<PushNav?>(null)
    private val incomingCall = mutableStateOf<Screen.Call?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On a recreation the saved state is non-null, and the old launch intent is not handled
        // again.
        if (savedInstanceState == null) handleIntent(intent)
        val prefs = AppPreferences(this)
        // "system" follows the device: null.
        val darkTheme = mutableStateOf(when (prefs.theme) { "dark" -> true; "light" -> false; else -> null })
        val language = mutableStateOf(prefs.language)
        setContent {
            FennotroTheme(darkTheme.value) {
                // Changing language.value recomposes the tree with the matching string set.
                CompositionLocalProvider(LocalStrings provides AppStrings.forLanguage(language.value)) {
                    FennotroApp(darkTheme, language, pendingDeepLink, pushNav, incomingCall)
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent() calls return this newest intent.
        setIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        if (intent == null) return
        // A sender id above 0 marks a call intent. Other intents have no such extra and default to
        // 0.
        val caller = intent.getIntExtra("incoming_call_sender_id", 0)
        if (caller > 0) {
            // A cancelledCalls value looks like "abc|123", so substringBefore('|') gives "abc" to
            // compare with this id. An empty id skips both checks.
            val callId = intent.getStringExtra("incoming_call_id").orEmpty()
            // A call that ended, or that the caller cancelled by push, is not rung again.
            if (callId.isNotEmpty() &&
                (MainApp.endedCallIds.contains(callId) || MainApp.cancelledCalls[caller]?.substringBefore('|') == callId)
            ) return
            incomingCall.value = Screen.Call(
                peerId = caller,
                callType = intent.getStringExtra("incoming_call_type")?.ifEmpty { null } ?: "voice",
                incoming = true,
                incomingSdp = intent.getStringExtra("incoming_call_sdp")?.ifEmpty { null },
                callerName = intent.getStringExtra("incoming_call_name"),
                callerAvatar = intent.getStringExtra("incoming_call_avatar")?.ifEmpty { null },
                callId = callId.ifEmpty { null },
            )
        } else if (intent.hasExtra("push_url")) {
            // Missing int extras become 0, and pushScreen treats 0 as having no group or sender.
            pushNav.value = PushNav(
                url = intent.getStringExtra("push_url").orEmpty(),
                title = intent.getStringExtra("push_title").orEmpty(),
                avatar = intent.getStringExtra("push_avatar")?.ifEmpty { null },
                senderId = intent.getIntExtra("push_sender_id", 0),
                groupId = intent.getIntExtra("push_group_id", 0),
                type = intent.getStringExtra("push_type").orEmpty(),
            )
        } else if (intent.action == Intent.ACTION_VIEW) {
            // A view intent without data sets nothing.
            intent.dataString?.let { pendingDeepLink.value = it }
        }
    }
}
