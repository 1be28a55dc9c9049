/*
 * Places the snackbar host for the share sheet, which shows the messages queued on the given
 * state.
 */
package com.fennotro.app.ui.chat

import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable

@Composable
fun ShareToFennotroSheetSnackbarHost(snackbarHostState: SnackbarHostState) {
    SnackbarHost(snackbarHostState)
}
