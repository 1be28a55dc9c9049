/*
 * Runs the start-up story load by forwarding the user id and the four mutable state holders
 * unchanged to loadStories. Because it is suspend, it must be called from a coroutine.
 */
package com.fennotro.app.ui.stories

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.fennotro.app.data.api.OfficialStoryUser
import com.fennotro.app.data.model.Conversation

internal suspend fun loadStoriesOnStart(
    myId: Int,
    storiesConvs: MutableState<List<Conversation>>,
    official: MutableState<OfficialStoryUser?>,
    myStoryCount: MutableIntState,
    myLastStoryUrl: MutableState<String?>,
) {
    loadStories(myId, storiesConvs, official, myStoryCount, myLastStoryUrl)
}
