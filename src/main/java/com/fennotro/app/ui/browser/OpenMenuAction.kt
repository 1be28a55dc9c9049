/*
 * Click handler object, usable as a () -> Unit, that opens the browser menu.
 */
package com.fennotro.app.ui.browser

import androidx.compose.runtime.MutableState

/** Abre o menu. */
internal class OpenMenuAction(
    private val menuOpenState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() = BrowserActivity.setMenuOpen(menuOpenState, true)
}
