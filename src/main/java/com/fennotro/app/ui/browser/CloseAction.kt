/*
 * Wraps a close callback as a zero-argument function object that forwards each call.
 */
package com.fennotro.app.ui.browser

private class CloseAction(private val onClose: () -> Unit) : Function0<Unit> {
    override fun invoke() = onClose()
}
