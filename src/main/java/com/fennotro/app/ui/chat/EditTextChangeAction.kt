/*
 * Stores each change of the edit field's text in the shared edit state.
 */
package com.fennotro.app.ui.chat

import androidx.compose.runtime.MutableState

internal class EditTextChangeAction(private val editTextState: MutableState<String>) : (String) -> Unit {
    override fun invoke(newText: String) {
        editTextState.value = newText
    }
}
