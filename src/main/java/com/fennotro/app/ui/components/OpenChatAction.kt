/*
 * Closes the current view through onDismiss, then asks onOpenChat to open a chat with the stored
 * peer's id, name and avatar.
 */
package com.fennotro.app.ui.components

import com.fennotro.app.data.model.PeerInfo

internal class OpenChatAction(
    private val onDismiss: () -> Unit,
    private val onOpenChat: (Int, String, String?) -> Unit,
    private val peerInfo: PeerInfo
) : () -> Unit {
    override fun invoke() {
        onDismiss()
        onOpenChat(
            peerInfo.id,
            peerInfo.display_name,
            peerInfo.avatar_url
        )
    }
}
