/*
 * Builds a send intent whose text names the business and its link, then opens a chooser for it.
 * When a QR bitmap is present, it is saved as a PNG and attached as a stream; otherwise the intent
 * goes out as plain text.
 */
package com.fennotro.app.ui.business

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap

import androidx.core.content.FileProvider

import java.io.File

internal class ShareLinkAction(
  private val name: String,
  private val link: String,
  private val qrCode: Bitmap?,
  private val context: Context,
) : () -> Unit {
  override fun invoke() {
    val shareIntent =
      Intent(Intent.ACTION_SEND)
        .putExtra(Intent.EXTRA_TEXT, "Fale com $name no Fennotro: $link")

    if (qrCode != null) {
      // Write the QR code to the cache dir so it can be attached through the FileProvider
      val file = File(context.cacheDir, "qr_empresa.png")
      // Each share overwrites the same cache file. The quality value of 100 has no effect, because
      // PNG is lossless.
      file.outputStream().use { qrCode.compress(Bitmap.CompressFormat.PNG, 100, it) }
      val uri = FileProvider.getUriForFile(
        context,
        context.packageName + ".provider",
        file,
      )
      // The read-permission flag lets the app that receives the intent open the content URI that
      // points at the cached file.
      shareIntent
        .setType("image/png")
        .putExtra(Intent.EXTRA_STREAM, uri)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    } else {
      shareIntent.setType("text/plain")
    }

    context.startActivity(Intent.createChooser(shareIntent, "Compartilhar"))
  }
}
