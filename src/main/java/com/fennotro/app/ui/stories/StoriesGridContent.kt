/*
 * Builds the stories grid as a function applied to a LazyGridScope. It adds a create tile first,
 * then the user's own story tile, the official account's tile, and one tile per remaining
 * conversation. myStoryCount and official are read when invoke runs, so which tiles appear depends
 * on their values at that time.
 */
package com.fennotro.app.ui.stories

import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.fennotro.app.data.api.OfficialStoryUser
import com.fennotro.app.data.model.Conversation
import com.fennotro.app.data.model.User

internal class StoriesGridContent(
    private val showCreationSheet: MutableState<Boolean>,
    private val myStoryCount: MutableIntState,
    private val currentUser: User?,
    private val myId: Int,
    private val viewingStory: MutableState<Triple<Int, String, String?>?>,
    private val myLastStoryUrl: MutableState<String?>,
    private val official: MutableState<OfficialStoryUser?>,
    private val storiesConvs: MutableState<List<Conversation>>,
) : Function1<LazyGridScope, Unit> {
    override fun invoke(
        scope: LazyGridScope,
    ) {
        // "Create" tile
        scope.item(
            key = "create_btn",
            span = StoriesGridItemSpan,
        ) {
            CreateButtonContent(
                showCreationSheet = showCreationSheet,
                myStoryCount = myStoryCount,
                currentUser = currentUser,
                myId = myId,
                viewingStory = viewingStory,
            )(this)
        }

        // My story tile — only when a story exists
        if (myStoryCount.intValue > 0) {
            scope.item(
                key = "my-story",
            ) {
                MyStoryGridItem(
                    currentUser = currentUser,
                    myId = myId,
                    myLastStoryUrl = myLastStoryUrl,
                    viewingStory = viewingStory,
                )(this)
            }
        }

        // Official account tile
        val officialUser = official.value
        // Skipped when official is null, and when the official id equals myId, so the current user
        // never gets an official tile for their own account.
        if (officialUser != null && officialUser.id != myId) {
            scope.item(
                key = "story-official",
            ) {
                OfficialStoryGridItem(
                    officialUser = officialUser,
                    viewingStory = viewingStory,
                )(this)
            }
        }

        // Stories of other users, without my own and the official account's
        val convsWithoutMe =
            storiesConvs.value.filter { c ->
                c.userId != myId && c.userId != official.value?.id
            }
        // Lazy grid keys must be unique, including against create_btn, my-story and
        // story-official, or the grid throws. A null contentType puts all these tiles in one type.
        // Example: with myId 5, official id 1 and conversations for users 5, 1 and 7, only user
        // 7's tile is added.
        scope.items(
            count = convsWithoutMe.size,
            key = { index -> ConversationStoryKey(convsWithoutMe[index]) },
            contentType = { null },
        ) { index -> ConversationItemContent(convsWithoutMe, viewingStory)(this, index) }
    }
}
