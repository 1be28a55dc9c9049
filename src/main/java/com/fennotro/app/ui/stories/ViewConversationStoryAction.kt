/*
 * Click action that selects a conversation's story for viewing, storing its userId, name and
 * avatar as the viewed-story triple.
 */
package com.fennotro.app.ui.stories

import androidx.compose.runtime.MutableState

import com.fennotro.app.data.model.Conversation

internal class ViewConversationStoryAction(
    private val conv: Conversation,
    private val viewingStory: MutableState<Triple<Int, String, String?>?>,
) : () -> Unit {
    override fun invoke() = setViewingStory(viewingStory, Triple(conv.userId, conv.name, conv.avatar))
}
