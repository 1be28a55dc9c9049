/*
 * Handles username edits: lowercases input and removes plain spaces (tabs stay), so "My User"
 * becomes "myuser"; then writes null to the error.
 */
package com.fennotro.app.ui.auth

import androidx.compose.runtime.MutableState

internal class UsernameChangeListener(
    private val username: MutableState<String>,
    private val error: MutableState<String?>,
) : (String) -> Unit {

    override fun invoke(input: String) {
        username.writeUsername(
            input.lowercase().replace(" ", ""),
        )
        error.writeError(null)
    }
}
