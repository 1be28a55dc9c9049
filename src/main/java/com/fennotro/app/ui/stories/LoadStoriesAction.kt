/*
 * Wraps loadStories as a suspending function object that takes a CoroutineScope, so it can go
 * where such a lambda is expected. It holds the user id and the state holders that it forwards.
 */
package com.fennotro.app.ui.stories

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.fennotro.app.data.api.OfficialStoryUser
import com.fennotro.app.data.model.Conversation
import kotlinx.coroutines.CoroutineScope

internal class LoadStoriesAction(
    private val myId: Int,
    private val storiesConvs: MutableState<List<Conversation>>,
    private val official: MutableState<OfficialStoryUser?>,
    private val myStoryCount: MutableIntState,
    private val myLastStoryUrl: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope argument is ignored; each call forwards the same fields to loadStories unchanged.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        loadStories(
            myId = myId,
            storiesConvs = storiesConvs,
            official = official,
            myStoryCount = myStoryCount,
            myLastStoryUrl = myLastStoryUrl,
        )
    }
}
