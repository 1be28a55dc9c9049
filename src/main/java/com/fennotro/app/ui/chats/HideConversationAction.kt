package com.fennotro.app.ui.chats

import androidx.compose.runtime.MutableState

import com.fennotro.app.data.MessageCache
import com.fennotro.app.data.api.ApiClient
import com.fennotro.app.data.model.Conversation

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Hides a conversation: the list is updated at once, and the server call and the removal of the
 * cached messages and conversation entry run in the background.
 */
internal class HideConversationAction(
    private val hiding: Conversation,
    private val scope: CoroutineScope,
    val convToHide: MutableState<Conversation?>,
    val conversations: MutableState<List<Conversation>>,
    private val cache: MessageCache,
) : () -> Unit {
    override fun invoke() {
        // The dialog state is cleared and the row is removed from the list at once, before the
        // server call runs.
        convToHide.value = null
        conversations.value =
            conversations.value.filter { c ->
                c.userId != hiding.userId
            }
        // The server request runs in the background; if it fails, the row stays hidden locally and
        // is not restored.
        scope.launch {
            try {
                ApiClient.api.hidePvConv(hiding.userId)
            } catch (e: Exception) {
                // ignore
            }
            // Cache failures are swallowed, so the hidden row stays gone from the list even if
            // removal fails.
            try {
                cache.clearMessages(hiding.userId)
                cache.removeConversation(hiding.userId)
            } catch (_: Exception) {}
        }
    }
}
