/*
 * Tells the server the group is read up to the message in a group-message event. A failed cast or
 * request is swallowed.
 */
package com.fennotro.app.ui.groupchat

import com.fennotro.app.data.api.ApiClient
import com.fennotro.app.data.api.MarkGroupReadRequest
import com.fennotro.app.data.model.WsEvent

internal class GroupReadMarker(
    private val groupId: Int,
    private val event: WsEvent
) {
    suspend fun markRead() {
        try {
            ApiClient.api.markGroupRead(groupId, MarkGroupReadRequest((event as WsEvent.GroupMsg).message.id))
        } catch (_: Exception) {}
    }
}
