/*
 * Posts the text to the group with an optional reply id and mention ids, then appends the returned
 * message to the shared list unless its id is already there.
 */
package com.fennotro.app.ui.groupchat

import androidx.compose.runtime.MutableState
import com.fennotro.app.data.api.ApiClient
import com.fennotro.app.data.api.SendMessageRequest
import com.fennotro.app.data.model.GroupMessage

// 텍스트 메시지 REST 전송
internal suspend fun sendGroupTextMessage(
    groupId: Int,
    text: String,
    replyToId: Long?,
    mentionIds: List<Int>?,
    messages: MutableState<List<GroupMessage>>,
) {
    // Any exception is swallowed, so the list stays as it was and the caller gets no result.
    try {
        val res = ApiClient.api.sendGroupMessage(
            groupId,
            SendMessageRequest(content = text, replyTo = replyToId, mentions = mentionIds)
        )
        res.message?.let { msg ->
            if (messages.value.none { it.id == msg.id })
                messages.value = messages.value + msg
        }
    } catch (_: Exception) {}
}
