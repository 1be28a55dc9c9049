/*
 * Menu action that closes the menu and hands the shown page's link, as a string, to the activity's
 * openInPhoneBrowser.
 */
package com.fennotro.app.ui.browser

import android.net.Uri
import androidx.compose.runtime.MutableState

/** Abre a página no navegador padrão do celular. */
internal class OpenInPhoneBrowserAction(
    private val activity: BrowserActivity,
    private val shownUri: Uri,
    private val menuOpenState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        BrowserActivity.setMenuOpen(menuOpenState, false)
        val link = shownUri.toString()
        activity.openInPhoneBrowser(link)
    }
}
