/*
 * Sends typed text to the group from a coroutine in the given scope. Before sending, it takes the
 * pending reply target and the ids of mentioned members from shared state.
 */
package com.fennotro.app.ui.groupchat

import androidx.compose.runtime.MutableState
import com.fennotro.app.data.api.GroupMember
import com.fennotro.app.data.model.GroupMessage
import com.fennotro.app.util.resolveMentionIds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class GroupTextMessageSender(
    private val scope: CoroutineScope,
    private val replyingTo: MutableState<GroupMessage?>,
    private val members: MutableState<List<GroupMember>>,
    private val groupId: Int,
    private val messages: MutableState<List<GroupMessage>>,
) : (String) -> Unit {
    override fun invoke(text: String) {
        // The reply id is read and the target is cleared before launching, so the next message is
        // not also sent as a reply.
        val replyToId = replyingTo.value?.id
        replyingTo.value = null
        // An empty mention list is passed on as null.
        val mentions = resolveMentionIds(text, members.value)
            .takeIf { it.isNotEmpty() }
        scope.launch {
            sendGroupTextMessage(groupId, text, replyToId, mentions, messages)
        }
    }
}
