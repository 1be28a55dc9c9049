/*
 * Posts the URL to the group in the request's imageUrl field, then appends the returned message to
 * the shared list.
 */
package com.fennotro.app.ui.groupchat

import androidx.compose.runtime.MutableState
import com.fennotro.app.data.api.ApiClient
import com.fennotro.app.data.api.SendMessageRequest
import com.fennotro.app.data.model.GroupMessage

// URL 메시지 REST 전송
internal suspend fun sendGroupLinkMessage(
    groupId: Int,
    url: String,
    messages: MutableState<List<GroupMessage>>,
) {
    try {
        val res = ApiClient.api.sendGroupMessage(
            groupId,
            SendMessageRequest(imageUrl = url)
        )
        res.message?.let { msg ->
            if (messages.value.none { it.id == msg.id })
                messages.value = messages.value + msg
        }
    } catch (_: Exception) {}
}
