/*
 * Keys a conversation's story by its userId, so userId 42 gives "story-42".
 */
package com.fennotro.app.ui.stories

import com.fennotro.app.data.model.Conversation

internal object ConversationStoryKey : (Conversation) -> String {
    override fun invoke(conversation: Conversation): String = "story-${conversation.userId}"
}
