/*
 * Shows five tabs in a bottom navigation bar above a NavHost whose routes are defined by
 * mainScreenGraph. Badge counts live in one remembered BadgesResponse state, which refreshBadges
 * fills: once on entry with no delay, then again whenever WebSocketManager.events emits and the
 * collector built from the same holders asks for it. Every refresh shares the single refreshJob
 * slot, so a newer request cancels a pending one. The same scope, job and badge holders are also
 * passed into mainScreenGraph.
 */
package com.fennotro.app.ui.main

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.fennotro.app.data.api.ApiClient
import com.fennotro.app.data.api.BadgesResponse
import com.fennotro.app.data.model.User
import com.fennotro.app.data.ws.WebSocketManager
import com.fennotro.app.util.LocalStrings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Re-reads the tab badges after [delayMs]; a newer call replaces a waiting one. */
internal fun refreshBadges(scope: CoroutineScope, refreshJob: MutableState<Job?>, badges: MutableState<BadgesResponse?>, delayMs: Long) {
    // Cancelling first turns bursts into one request. For example, three calls with a 500 ms delay
    // made within 200 ms leave only the last job running, which fetches once. A fetch already in
    // flight is cancelled too.
    refreshJob.value?.cancel()
    refreshJob.value = scope.launch {
        delay(delayMs)
        // On failure the badges keep their last value, and the next refresh tries again.
        try { badges.value = ApiClient.api.getBadges() } catch (_: Exception) {}
    }
}

/** The five main tabs with their unread badges. */
@Composable
fun MainScreen(
    onOpenChat: (Int, String, String) -> Unit,
    onThemeChange: (Boolean) -> Unit,
    onLanguageChange: (String) -> Unit,
    currentLanguage: String,
    currentDark: Boolean?,
    currentUser: User?,
    chatsReloadKey: Int,
    onOpenGroup: (Int, String, String) -> Unit,
    onCreateGroup: () -> Unit = noOpOnCreateGroup,
    pendingStory: Triple<Int, String, String>? = null,
    onStoryOpened: () -> Unit = noOpOnStoryOpened,
    onLogout: () -> Unit,
    onUserUpdated: (User) -> Unit,
    hasUpdate: Boolean = false,
    onUpdateClick: () -> Unit = noOpOnUpdateClick,
) {
    val s = LocalStrings.current
    val navController = rememberNavController()
    // A remembered counter passed into mainScreenGraph; it starts at 0.
    val restoredReload = remember { mutableIntStateOf(0) }
    val refreshJob = remember { mutableStateOf<Job?>(null) }
    val badges = remember { mutableStateOf<BadgesResponse?>(null) }
    val scope = rememberCoroutineScope()
    // Observing the back stack as state makes the bar recompose after each navigation, so the
    // selected tab follows the current route.
    val current by navController.currentBackStackEntryAsState()

    // LaunchedEffect(Unit) runs once per entry into composition. collect suspends for as long as
    // the effect lives, so the initial refresh has to come before it, and collection stops when
    // MainScreen leaves composition.
    LaunchedEffect(Unit) {
        refreshBadges(scope, refreshJob, badges, 0L)
        WebSocketManager.events.collect(badgeRefreshCollector(scope, refreshJob, badges))
    }
    // Keyed on pendingStory, this reruns whenever a new story request arrives; a null value does
    // nothing.
    LaunchedEffect(pendingStory) {
        if (pendingStory != null) navController.navigate("stories", storyNavOptions)
    }

    // The list order is the order in the bar, and each route string is what navigate() uses, so it
    // must match a route in the graph.
    val tabs = listOf(
        Triple("chats", s.navMessages, Icons.Default.Chat),
        Triple("groups", s.navGroups, Icons.Default.Groups),
        Triple("stories", s.navStories, Icons.Default.AutoAwesome),
        Triple("vip", s.navVip, Icons.Default.Star),
        Triple("profile", s.navProfile, Icons.Default.AccountCircle),
    )
    Scaffold(bottomBar = {
        NavigationBar {
            // Only chats, groups and stories show counts; vip and profile are always 0. Before the
            // first fetch succeeds, badges is null and every count is 0.
            tabs.forEach { (route, label, icon) ->
                val count = when (route) {
                    "chats" -> badges.value?.chats ?: 0
                    "groups" -> badges.value?.groups ?: 0
                    "stories" -> badges.value?.stories ?: 0
                    else -> 0
                }
                NavigationBarItem(
                    selected = current?.destination?.route == route,
                    onClick = { navController.navigate(route, tabNavOptions) },
                    icon = {
                        BadgedBox(badge = { if (count > 0) Badge { Text(if (count > 99) "99+" else "$count") } }) {
                            // The description is null because the visible label text beside the
                            // icon already names the tab.
                            Icon(icon, contentDescription = null)
                        }
                    },
                    label = { Text(label, maxLines = 1, fontSize = 11.sp, letterSpacing = 0.sp) },
                )
            }
        }
    }) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // The start route "chats" is the first entry in tabs, so that tab is selected when the
            // screen opens.
            NavHost(navController, startDestination = "chats") {
                mainScreenGraph(
                    onOpenChat, onThemeChange, onLanguageChange, currentLanguage, currentDark, currentUser,
                    chatsReloadKey, restoredReload, onOpenGroup, onCreateGroup, pendingStory, onStoryOpened,
                    scope, refreshJob, badges, onLogout, onUserUpdated, hasUpdate, onUpdateClick,
                )
            }
        }
    }
}
