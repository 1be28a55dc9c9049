package com.fennotro.app.ui.components

import com.fennotro.app.data.model.PeerInfo

internal class OpenChatAction(
    private val onDismiss: () -> Unit,
    private val onOpenChat: (Int, String, String?) -> Unit,
    private val p: PeerInfo
) : () -> Unit {
    /**
     * Dismisses first, then opens the chat with this peer's id, name and avatar.
     */
    override fun invoke() {
        onDismiss()
        onOpenChat(
            p.id,
            p.display_name,
            p.avatar_url
        )
    }
}
