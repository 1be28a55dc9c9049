/*
 * Sets the shared logout-dialog flag to true; invoking it again while shown changes nothing.
 */
package com.fennotro.app.ui.profile

import androidx.compose.runtime.MutableState

internal class ShowLogoutDialogAction(
    private val showLogoutDialogState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showLogoutDialogState.value = true
    }
}
