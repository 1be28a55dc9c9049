/*
 * Stores the user id of a message's author in shared state when invoked, replacing any earlier id.
 */
package com.fennotro.app.ui.groupchat

import androidx.compose.runtime.MutableState
import com.fennotro.app.data.model.GroupMessage

internal class PeerProfileOpen(
    private val msg: GroupMessage,
    private val peerProfileUserId: MutableState<Int?>,
) : () -> Unit {
    override fun invoke() {
        peerProfileUserId.value = msg.user_id
    }
}
