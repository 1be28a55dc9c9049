/*
 * Renders one story tile for the conversation at a grid index. It passes the conversation's
 * avatar, preview URL and name to StoryTile, plus a click action that writes to the shared
 * viewingStory state.
 */
package com.fennotro.app.ui.stories

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.fennotro.app.data.model.Conversation

internal class ConversationItemContent(
    private val items: List<Conversation>,
    private val viewingStory: MutableState<Triple<Int, String, String?>?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        // The index must lie within items, or this throws, so the grid's item count has to come
        // from this same list.
        val conv = items[index]
        // Keep the same click handler until the conversation changes
        val onClick = remember(conv) { ViewConversationStoryAction(conv = conv, viewingStory = viewingStory) }
        StoryTile(
            avatar = conv.avatar,
            previewUrl = conv.storyPreviewUrl,
            name = conv.name,
            onClick = onClick,
        )
    }
}
