package com.fennotro.app.ui.stories

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import com.fennotro.app.data.model.Conversation

class ConversationItemContent(
    private val items: List<Conversation>,
    private val viewingStory: MutableState<Triple<Int, String, String>?>,
) : Function4<LazyGridItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyGridItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        // Throws if the grid asks for an index past the list it was built with.
        val conv = items[index]
        // Keep the same click handler until the conversation changes
        var onClick = composer.rememberedValue()
        // The handler is rebuilt only when the conversation differs from the last composition or
        // nothing is remembered yet, so the tile keeps the same onClick instance otherwise.
        if (composer.changed(conv) || onClick === Composer.Empty) {
            onClick =
                StoryClickHandler(
                    conv = conv,
                    viewingStory = viewingStory,
                )
            composer.updateRememberedValue(onClick)
        }
        @Suppress("UNCHECKED_CAST")
        StoriesScreenKt.StoryTile(
            avatar = conv.avatar,
            url = conv.storyPreviewUrl,
            name = conv.name,
            onClick = onClick as () -> Unit,
            `$composer` = composer,
            `$changed` = 0,
        )
    }
}
