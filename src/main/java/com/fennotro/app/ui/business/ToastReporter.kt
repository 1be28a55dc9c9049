/*
 * Callable that hands each message to toast with its scope and snackbar host.
 */
package com.fennotro.app.ui.business

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope

internal class ToastReporter(private val scope: CoroutineScope, private val snackbar: SnackbarHostState) : (String) -> Unit {
    override fun invoke(message: String) = scope.toast(snackbar, message)
}
