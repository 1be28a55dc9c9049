/*
 * Draws the official account's story tile from its avatar, preview URL and display name, passing
 * true where the user's own tile passes false.
 */
package com.fennotro.app.ui.stories

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.fennotro.app.data.api.OfficialStoryUser

internal class OfficialStoryGridItem(
    private val officialUser: OfficialStoryUser,
    private val viewingStory: MutableState<Triple<Int, String, String?>?>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope) {
        StoryTile(
            officialUser.avatar_url,
            officialUser.preview_url,
            officialUser.display_name,
            true,
            {
                // Tapping records the official id, display name and avatar as the story being
                // viewed.
                setViewingStory(viewingStory, Triple(officialUser.id, officialUser.display_name, officialUser.avatar_url))
            },
        )
    }
}
