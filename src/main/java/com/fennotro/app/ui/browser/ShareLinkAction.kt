/*
 * Menu action that closes the menu and opens the system share chooser with the shown page's link
 * as plain text.
 */
package com.fennotro.app.ui.browser

import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableState

/** Compartilha o link da página. */
internal class ShareLinkAction(
    private val activity: BrowserActivity,
    private val shownUri: Uri,
    private val menuOpenState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        BrowserActivity.setMenuOpen(menuOpenState, false)
        // createChooser shows the picker titled Compartilhar link every time, instead of going
        // straight to a remembered default app.
        activity.startActivity(
            Intent.createChooser(
                Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, shownUri.toString()),
                "Compartilhar link",
            ),
        )
    }
}
