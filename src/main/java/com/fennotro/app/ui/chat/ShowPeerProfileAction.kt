/*
 * A no-argument callback that requests the peer profile by passing the shared flag and true to
 * setShowPeerProfile.
 */
package com.fennotro.app.ui.chat

import androidx.compose.runtime.MutableState

internal class ShowPeerProfileAction(
    private val showPeerProfile: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        setShowPeerProfile(showPeerProfile, true)
    }
}
