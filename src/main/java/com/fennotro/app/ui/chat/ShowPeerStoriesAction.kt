/*
 * A no-argument callback that passes the shared flag and true to setShowPeerStories.
 */
package com.fennotro.app.ui.chat

import androidx.compose.runtime.MutableState

internal class ShowPeerStoriesAction(private val showPeerStories: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        setShowPeerStories(showPeerStories, true)
    }
}
