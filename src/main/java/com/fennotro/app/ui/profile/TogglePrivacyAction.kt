/*
 * Flips the story-privacy expanded flag, so successive calls alternate between expanded and
 * collapsed.
 */
package com.fennotro.app.ui.profile

import androidx.compose.runtime.MutableState

internal class TogglePrivacyAction(
    private val storyPrivacyExpandedState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        storyPrivacyExpandedState.value = !storyPrivacyExpandedState.value
    }
}
