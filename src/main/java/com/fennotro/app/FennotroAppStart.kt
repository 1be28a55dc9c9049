package com.fennotro.app

import android.content.Context
import androidx.compose.runtime.MutableState
import com.fennotro.app.data.api.ApiClient
import com.fennotro.app.data.api.PushTokenRequest
import com.fennotro.app.data.model.User
import com.google.firebase.messaging.FirebaseMessaging
import java.net.URI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/** Sends this device's push token to the server; without Firebase (or a network) nothing happens. */
internal fun registerFcmToken(scope: CoroutineScope) {
    // Failures are not retried here.
    scope.launch {
        try {
            val token = FirebaseMessaging.getInstance().token.await()
            ApiClient.api.registerPushToken(PushTokenRequest(token, "android"))
        } catch (_: Exception) {
        }
    }
}

/** Opens the screen a link names: the push builds "/grupos/N", "/pv/N" and "/"; invites are "/grupos/entrar/CODE". */
internal fun openDeepLink(
    scope: CoroutineScope,
    screenState: MutableState<Screen>,
    context: Context,
    currentUserState: MutableState<User?>,
    url: String,
) {
    // The screen changes only when the server lookup inside deepLinkScreen returns.
    scope.launch { screenState.value = deepLinkScreen(url) }
}

internal suspend fun deepLinkScreen(url: String): Screen {
    // A bad URL yields an empty path. Trimming the slashes makes "/pv/7/" and "pv/7" both split
    // into ["pv", "7"]; an empty path gives [""], which falls to Main.
    val parts = try { URI(url).path.orEmpty() } catch (_: Exception) { "" }.trim('/').split('/')
    return try {
        when {
            // The invite code is passed on as is, without a server check.
            parts.size == 3 && parts[0] == "grupos" && parts[1] == "entrar" -> Screen.GroupJoin(parts[2])
            parts.size == 2 && parts[0] == "grupos" && parts[1].toIntOrNull() != null ->
                ApiClient.api.getGroup(parts[1].toInt()).group?.let { Screen.GroupChat(it.id, it.name, it.avatar_url) } ?: Screen.Main
            parts.size == 2 && parts[0] == "pv" && parts[1].toIntOrNull() != null ->
                ApiClient.api.getUser(parts[1].toInt()).user?.let { Screen.Chat(it.id, it.display_name, it.avatar_url) } ?: Screen.Main
            else -> Screen.Main
        }
    } catch (_: Exception) {
        // Network or server errors also land on Main.
        Screen.Main
    }
}

/** Where a tapped notification leads; a story mention or reply opens the story from the main screen. */
internal fun pushScreen(nav: PushNav, pendingStory: MutableState<Triple<Int, String, String>?>): Screen = when {
    // groupId is checked first, so a group notification opens the group even when it has a sender.
    nav.groupId > 0 -> Screen.GroupChat(nav.groupId, nav.title, nav.avatar)
    (nav.type == "story_mention" || nav.type == "story_reply") && nav.senderId > 0 -> {
        // A missing avatar is stored as "".
        pendingStory.value = Triple(nav.senderId, nav.title, nav.avatar ?: "")
        Screen.Main
    }
    nav.senderId > 0 -> Screen.Chat(nav.senderId, nav.title, nav.avatar)
    else -> Screen.Main
}

/** Offers the published release when it is newer than this build and has a download address. */
internal suspend fun checkForUpdate(onUpdate: (version: String, notes: String?, url: String) -> Unit) {
    try {
        val meta = ApiClient.api.getApkMeta()
        val version = meta.version
        val url = meta.download_url
        // The offer is made only if the response is ok, has both a version and an address, and is
        // newer.
        if (meta.ok && version != null && url != null && isNewerVersion(version, BuildConfig.VERSION_NAME)) {
            onUpdate(version, meta.release_notes, url)
        }
    } catch (_: Exception) {
    }
}

/** Compares dotted versions number by number: "1.63.1" > "1.63", "1.100" > "1.63". */
internal fun isNewerVersion(remote: String, current: String): Boolean {
    // Parts that are not numbers count as 0: "1.2-beta" reads as [1, 0].
    val r = remote.trim().split('.').map { it.toIntOrNull() ?: 0 }
    val c = current.trim().split('.').map { it.toIntOrNull() ?: 0 }
    // Missing parts count as 0, so "1.63" and "1.63.0" are equal and return false.
    for (i in 0 until maxOf(r.size, c.size)) {
        val d = r.getOrElse(i) { 0 } - c.getOrElse(i) { 0 }
        if (d != 0) return d > 0
    }
    return false
}
