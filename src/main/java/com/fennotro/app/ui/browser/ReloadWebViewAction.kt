/*
 * Menu action that closes the menu and reloads the current page.
 */
package com.fennotro.app.ui.browser

import android.webkit.WebView
import androidx.compose.runtime.MutableState

/** Recarrega a página atual. */
internal class ReloadWebViewAction(
    private val activity: BrowserActivity,
    private val menuOpenState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        BrowserActivity.setMenuOpen(menuOpenState, false)
        // Skipped when webView is null, as happens after onRenderProcessGone clears it.
        activity.webView?.reload()
    }
}
