/*
 * Passes a story tap to onStoryClick with the stored peer's id, display name and avatar URL.
 */
package com.fennotro.app.ui.components

import com.fennotro.app.data.model.PeerInfo

internal class StoryClickAction(
    private val onStoryClick: (Int, String, String?) -> Unit,
    private val peerInfo: PeerInfo
) : () -> Unit {
    override fun invoke() {
        onStoryClick(
            peerInfo.id,
            peerInfo.display_name,
            peerInfo.avatar_url
        )
    }
}
