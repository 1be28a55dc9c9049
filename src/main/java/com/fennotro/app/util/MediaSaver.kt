/*
 * Copies a local file into the device's media storage, choosing movie or picture folders by
 * whether the MIME type starts with "video/", then reports the outcome in a short toast. Below
 * Android 10 the file goes into the app's own external files directory. From Android 10 on it is
 * inserted through MediaStore under a Fennotro subfolder.
 */
package com.fennotro.app.util

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.widget.Toast
import java.io.File

/** Salva um arquivo na galeria do aparelho (Movies/Pictures, pasta Fennotro no Android 10+). */
object MediaSaver {

    fun save(context: Context, file: File, mime: String, displayName: String) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                val dir = context.getExternalFilesDir(
                    if (mime.startsWith("video/")) Environment.DIRECTORY_MOVIES
                    else Environment.DIRECTORY_PICTURES
                ) ?: error("sem destino")
                // overwrite = true replaces an earlier copy with the same display name instead of
                // throwing.
                file.copyTo(File(dir, displayName), overwrite = true)
            } else {
                val isVideo = mime.startsWith("video/")
                val collection = if (isVideo) MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
                    put(MediaStore.MediaColumns.MIME_TYPE, mime)
                    put(
                        MediaStore.MediaColumns.RELATIVE_PATH,
                        (if (isVideo) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_PICTURES) + "/Fennotro",
                    )
                }
                // When insert gives no Uri, error() throws, the catch below takes over, and only
                // the failure toast appears.
                val uri = context.contentResolver.insert(collection, values) ?: error("sem destino")
                context.contentResolver.openOutputStream(uri)?.use { out ->
                    file.inputStream().use { it.copyTo(out) }
                }
            }
            Toast.makeText(context, "Salvo na galeria", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Toast.makeText(context, "Não foi possível salvar", Toast.LENGTH_SHORT).show()
        }
    }
}
