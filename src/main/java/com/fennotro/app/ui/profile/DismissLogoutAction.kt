package com.fennotro.app.ui.profile

import androidx.compose.runtime.MutableState

/** Só fecha o diálogo de logout. */
internal class DismissLogoutAction(private val showLogoutDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        // Only hides the dialog; logout is not called.
        showLogoutDialog.value = false
    }
}
