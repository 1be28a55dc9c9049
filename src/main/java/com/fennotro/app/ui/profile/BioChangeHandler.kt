/*
 * Stores each bio edit and clears successState, so an earlier save confirmation hides once text
 * changes.
 */
package com.fennotro.app.ui.profile

import androidx.compose.runtime.MutableState

internal class BioChangeHandler(
    private val bioState: MutableState<String>,
    private val successState: MutableState<Boolean>
) : (String) -> Unit {
    override fun invoke(newBio: String) {
        bioState.value = newBio
        successState.value = false
    }
}
