/*
 * Handles display-name edits: stores input as typed, with no trimming, then writes null to the
 * error state.
 */
package com.fennotro.app.ui.auth

import androidx.compose.runtime.MutableState

internal class DisplayNameChangeListener(
    private val displayName: MutableState<String>,
    private val error: MutableState<String?>,
) : (String) -> Unit {

    override fun invoke(input: String) {
        displayName.writeDisplayName(input)
        error.writeError(null)
    }
}
