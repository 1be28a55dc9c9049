/*
 * Wraps SnackbarHost as a callable composable object that shows messages posted to the given
 * SnackbarHostState.
 */
package com.fennotro.app.ui.business

import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable

internal class BusinessSnackbarHost(private val snackbar: SnackbarHostState) {
  @Composable
  operator fun invoke() {
    SnackbarHost(snackbar)
  }
}
