package com.fennotro.app.ui.components

import com.fennotro.app.data.model.PeerInfo

/**
 * Passes the peer's id, display name and possibly null avatar to the story handler.
 */
internal class StoryClickAction(
    private val onStoryClick: (Int, String, String?) -> Unit,
    private val p: PeerInfo
) : () -> Unit {
    override fun invoke() {
        onStoryClick(
            p.id,
            p.display_name,
            p.avatar_url
        )
    }
}
