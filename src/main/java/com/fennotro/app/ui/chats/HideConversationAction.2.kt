package com.fennotro.app.ui.chats

import androidx.compose.runtime.MutableState
import com.fennotro.app.data.MessageCache
import com.fennotro.app.data.model.Conversation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Hides a conversation: the list is updated at once, and cached messages and the conversation
 * entry are removed in the background.
 */
class HideConversationAction(
    private val hiding: Conversation,
    private val scope: CoroutineScope,
    private val convToHide: MutableState<Conversation?>,
    private val conversations: MutableState<List<Conversation>>,
    private val cache: MessageCache
) : () -> Unit {
    override fun invoke() {
        convToHide.value = null
        conversations.value = conversations.value.filter { it.userId != hiding.userId }
        // Cache failures are swallowed, so the hidden row stays gone from the list even if removal
        // fails.
        scope.launch {
            try {
                cache.removeMessages(hiding.userId)
                cache.removeConversation(hiding.userId)
            } catch (_: Exception) {}
        }
    }
}
