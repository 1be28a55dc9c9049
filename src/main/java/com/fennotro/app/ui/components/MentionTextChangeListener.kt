package com.fennotro.app.ui.components

import androidx.compose.runtime.MutableState

internal class MentionTextChangeListener(
    private val onMentionQuery: ((String?) -> Unit)?,
    private val text: MutableState<String>,
) : Function1<String, Unit> {
    override fun invoke(newText: String) {
        text.value = newText
        onMentionQuery?.let { cb ->
            // Report the partial handle typed after a trailing '@', or null if none
            val match = Regex("@(\\w*)$").find(newText)
            cb(match?.groupValues?.get(1))
        }
    }
}
