/*
 * Normalizes each username edit and clears successState, hiding any earlier save confirmation.
 */
package com.fennotro.app.ui.profile

import androidx.compose.runtime.MutableState

internal class UsernameChangeHandler(
    private val usernameState: MutableState<String>,
    private val successState: MutableState<Boolean>
) : (String) -> Unit {
    override fun invoke(username: String) {
        // Usernames keep only lowercase letters, digits, '_' and '.'
        usernameState.value = username.lowercase().replace(Regex("[^a-z0-9_.]"), "")
        successState.value = false
    }
}
