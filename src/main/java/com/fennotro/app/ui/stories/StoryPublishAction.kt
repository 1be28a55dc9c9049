/*
 * Publishes a text story when invoked. Blank text is ignored; otherwise a coroutine in the given
 * scope passes the callbacks, uploading flag, text, color and font size to
 * storyCreationSheetUpload.
 */
package com.fennotro.app.ui.stories

import kotlinx.coroutines.launch

internal class StoryPublishAction(
    private val scope: kotlinx.coroutines.CoroutineScope, private val storyText: androidx.compose.runtime.MutableState<String>,
    private val onUploaded: () -> Unit, private val onDismiss: () -> Unit,
    private val uploading: androidx.compose.runtime.MutableState<Boolean>,
    private val selectedColor: androidx.compose.runtime.MutableState<String>,
    private val fontSizeSp: androidx.compose.runtime.MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // Whitespace-only text returns here before any coroutine starts, so uploading stays
        // untouched.
        if (storyText.value.isBlank()) return
        scope.launch {
            storyCreationSheetUpload(
                onUploaded, onDismiss, uploading, storyText,
                selectedColor, fontSizeSp,
            )
        }
    }
}
