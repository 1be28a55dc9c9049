/*
 * Click action that selects the current user's story for viewing. A null currentUser gives the
 * name "Eu" and no avatar.
 */
package com.fennotro.app.ui.stories

import androidx.compose.runtime.MutableState

import com.fennotro.app.data.model.User

internal class OpenMyStoryAction(
    private val myId: Int,
    private val currentUser: User?,
    private val viewingStory: MutableState<Triple<Int, String, String?>?>,
) : () -> Unit {
    override fun invoke() = setViewingStory(viewingStory, Triple(myId, currentUser?.display_name ?: "Eu", currentUser?.avatar_url))
}
