/*
 * Callable that passes each message to toast with its scope and snackbar host, just like
 * ToastReporter.
 */
package com.fennotro.app.ui.business

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope

internal class ToastSender(private val scope: CoroutineScope, private val snackbar: SnackbarHostState) : (String) -> Unit {
    override fun invoke(message: String) = scope.toast(snackbar, message)
}
