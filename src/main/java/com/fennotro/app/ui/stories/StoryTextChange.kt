/*
 * Callback that copies each text edit into the shared story text state.
 */
package com.fennotro.app.ui.stories

import androidx.compose.runtime.MutableState

internal class StoryTextChange(private val storyText: MutableState<String>) : (String) -> Unit {
    override fun invoke(newText: String) { storyText.value = newText }
}
