/*
 * Draws the current user's own story tile in a lazy grid and, on tap, sets that user's story as
 * the one being viewed. The tile shows the avatar, the last story URL read from shared state and a
 * fixed label.
 */
package com.fennotro.app.ui.stories

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.fennotro.app.data.model.User

internal class MyStoryGridItem(
    private val currentUser: User?,
    private val myId: Int,
    private val myLastStoryUrl: MutableState<String?>,
    private val viewingStory: MutableState<Triple<Int, String, String?>?>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope) {
        StoryTile(
            currentUser?.avatar_url,
            getMyLastStoryUrl(myLastStoryUrl),
            "Seus stories",
            false,
            {
                // The triple holds id, display name and avatar. With no currentUser, the name
                // falls back to "Eu" and the avatar is null.
                setViewingStory(viewingStory, Triple(myId, currentUser?.display_name ?: "Eu", currentUser?.avatar_url))
            },
        )
    }
}
