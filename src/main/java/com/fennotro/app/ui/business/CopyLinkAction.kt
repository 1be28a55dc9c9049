/*
 * Click callback that puts the link on the system clipboard as plain text labelled "link", then
 * shows a short confirmation toast.
 */
package com.fennotro.app.ui.business

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast

internal class CopyLinkAction(private val context: Context, private val link: String) : () -> Unit {
  override fun invoke() {
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(ClipData.newPlainText("link", link))
    Toast.makeText(context, "Link copiado", Toast.LENGTH_SHORT).show()
  }
}
