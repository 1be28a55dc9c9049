/*
 * Click handler object, usable as a () -> Unit, that closes the browser menu.
 */
package com.fennotro.app.ui.browser

import androidx.compose.runtime.MutableState

/** Fecha o menu. */
internal class CloseMenuAction(
    private val menuOpenState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() = BrowserActivity.setMenuOpen(menuOpenState, false)
}
