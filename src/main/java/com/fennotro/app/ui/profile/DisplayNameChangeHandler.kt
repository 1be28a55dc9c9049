/*
 * Stores each display-name edit and resets successState, so the earlier saved indicator goes away
 * once the user types.
 */
package com.fennotro.app.ui.profile

import androidx.compose.runtime.MutableState

internal class DisplayNameChangeHandler(
    private val displayNameState: MutableState<String>,
    private val successState: MutableState<Boolean>
) : (String) -> Unit {
    override fun invoke(displayName: String) {
        displayNameState.value = displayName
        successState.value = false
    }
}
