/*
 * Shows one message on the given snackbar host; execute suspends until showSnackbar returns, so it
 * must run inside a coroutine.
 */
package com.fennotro.app.ui.vip

import androidx.compose.material3.SnackbarHostState

/** Mostra snackbar na tela (showSnackbar). */
internal class SnackbarMessage(
    private val snackbar: SnackbarHostState,
    private val msg: String,
) {
    suspend fun execute() {
        snackbar.showSnackbar(msg)
    }
}
