/*
 * Completes a chosen mention, then passes null to onMentionQuery even when the text contains no
 * '@'.
 */
package com.fennotro.app.ui.components

import androidx.compose.runtime.MutableState

internal class MentionAutocompleteAction(
    private val handle: String,
    private val onMentionQuery: ((String?) -> Unit)?,
    private val text: MutableState<String>,
) : Function0<Unit> {
    override fun invoke() {
        // Replace everything from the last '@' with the chosen handle
        val atIndex = text.value.lastIndexOf('@')
        if (atIndex >= 0) {
            // With handle "abc", the text "hi @ab" becomes "hi @abc ".
            text.value = text.value.substring(0, atIndex) + "@$handle "
        }
        onMentionQuery?.invoke(null)
    }
}
