/*
 * Menu action that closes the menu, puts the shown page's link on the system clipboard and
 * confirms with a short toast.
 */
package com.fennotro.app.ui.browser

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState

/** Copia o link da página. */
internal class CopyLinkAction(
    private val activity: BrowserActivity,
    private val shownUri: Uri,
    private val menuOpenState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        BrowserActivity.setMenuOpen(menuOpenState, false)
        val cm = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Replaces the current primary clip with a plain-text clip labelled link that holds the
        // full Uri string.
        cm.setPrimaryClip(ClipData.newPlainText("link", shownUri.toString()))
        Toast.makeText(activity, "Link copiado", Toast.LENGTH_SHORT).show()
    }
}
