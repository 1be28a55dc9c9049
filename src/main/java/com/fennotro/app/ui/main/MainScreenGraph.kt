/*
 * Registers five routes (chats, groups, stories, vip and profile) on a navigation graph, and
 * passes the caller's callbacks and state to each screen. Two kinds of state are shared between
 * routes. The profile screen increments restoredReload, which the chats screen adds to its reload
 * key. The stories screen's callback reuses the scope, refreshJob and badges holders for
 * refreshBadges. A null currentUser becomes user id 0 for both chats and stories.
 */
package com.fennotro.app.ui.main

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable

import com.fennotro.app.data.api.BadgesResponse
import com.fennotro.app.data.model.User
import com.fennotro.app.ui.chats.ChatsScreen
import com.fennotro.app.ui.groups.GroupsScreen
import com.fennotro.app.ui.profile.ProfileScreen
import com.fennotro.app.ui.stories.StoriesScreen
import com.fennotro.app.ui.vip.VipScreen

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal fun NavGraphBuilder.mainScreenGraph(
    onOpenChat: (Int, String, String) -> Unit,
    onThemeChange: (Boolean) -> Unit,
    onLanguageChange: (String) -> Unit,
    currentLanguage: String,
    currentDark: Boolean?,
    currentUser: User?,
    chatsReloadKey: Int,
    restoredReload: MutableIntState,
    onOpenGroup: (Int, String, String) -> Unit,
    onCreateGroup: () -> Unit,
    pendingStory: Triple<Int, String, String>?,
    onStoryOpened: () -> Unit,
    scope: CoroutineScope,
    refreshJob: MutableState<Job?>,
    badges: MutableState<BadgesResponse?>,
    onLogout: () -> Unit,
    onUserUpdated: (User) -> Unit,
    hasUpdate: Boolean,
    onUpdateClick: () -> Unit,
) {
    // Navigation must target these exact route strings, because each composable is registered only
    // by its string.
    composable("chats") {
        // The chats list reloads when either the external key or the restored counter changes
        ChatsScreen(
            onOpenChat,
            onThemeChange,
            onLanguageChange,
            currentLanguage,
            currentDark,
            currentUser?.id ?: 0,
            chatsReloadKey + restoredReload.intValue,
            currentUser?.display_name,
        )
    }
    composable("groups") {
        GroupsScreen(onOpenGroup, onCreateGroup)
    }
    composable("stories") {
        StoriesScreen(currentUser, currentUser?.id ?: 0, pendingStory, onStoryOpened) {
            refreshBadges(scope, refreshJob, badges, 300L)
        }
    }
    composable("vip") {
        VipScreen(currentUser)
    }
    composable("profile") {
        // The trailing lambda bumps restoredReload, which changes the reload key read by the chats
        // route.
        ProfileScreen(currentUser, onLogout, onUserUpdated, hasUpdate, onUpdateClick) { restoredReload.intValue++ }
    }
}
