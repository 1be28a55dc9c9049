/*
 * Menu action that closes the menu and then shows the report dialog.
 */
package com.fennotro.app.ui.browser

import androidx.compose.runtime.MutableState

/** Abre o diálogo de denúncia. */
internal class OpenReportAction(
    private val menuOpenState: MutableState<Boolean>,
    private val showReportState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The menu is closed first, so only the report dialog stays open.
        BrowserActivity.setMenuOpen(menuOpenState, false)
        BrowserActivity.setShowReport(showReportState, true)
    }
}
