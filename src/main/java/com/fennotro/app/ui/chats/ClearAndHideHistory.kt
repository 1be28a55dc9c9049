/*
 * Clears a conversation's server history, hides it there, then empties its cached messages. A
 * failed server call stops the later steps, and every failure is silently swallowed.
 */
package com.fennotro.app.ui.chats

import com.fennotro.app.data.MessageCache
import com.fennotro.app.data.api.ApiClient
import com.fennotro.app.data.model.Conversation

internal suspend fun clearAndHideHistory(
    target: Conversation, messageCache: MessageCache,
) {
    try {
        ApiClient.api.clearPvHistory(target.userId)
    } catch (e: Exception) {
        return
    }
    try {
        ApiClient.api.hidePvConv(target.userId)
    } catch (e: Exception) {
        return
    }
    try {
        messageCache.saveMessages(target.userId, emptyList())
    } catch (e: Exception) {
    }
}
