package com.fennotro.app.ui.profile

import androidx.compose.runtime.MutableState

/** Fecha o diálogo de logout e aí desloga. */
internal class LogoutAction(
    private val onLogout: () -> Unit,
    private val showLogoutDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Dialog is closed before logout runs, so it never stays open afterward.
        showLogoutDialog.value = false
        onLogout()
    }
}
