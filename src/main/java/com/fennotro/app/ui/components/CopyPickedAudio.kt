package com.fennotro.app.ui.components

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.FileOutputStream

// Copies the picked audio into the cache dir and hands the copy to onAudioSend.
suspend fun copyPickedAudio(context: Context, uri: Uri, onAudioSend: ((File) -> Unit)?) {
    try {
        // An unknown type falls back to mp3. Substring checks run in order, so mp4 or m4a wins
        // first.
        val mimeType = context.contentResolver.getType(uri) ?: "audio/mpeg"
        val ext = when {
            mimeType.contains("mp4") || mimeType.contains("m4a") -> "m4a"
            mimeType.contains("ogg") -> "ogg"
            mimeType.contains("wav") -> "wav"
            else -> "mp3"
        }
        val outFile = File(context.cacheDir, "audio_pick_${System.currentTimeMillis()}.$ext")
        // A null stream leaves nothing to copy, so nothing is handed on.
        context.contentResolver.openInputStream(uri)?.use { input ->
            FileOutputStream(outFile).use { output ->
                input.copyTo(output)
            }
        } ?: return
        try {
            onAudioSend?.invoke(outFile)
        } catch (_: Exception) {
        }
    } catch (_: Exception) {
    }
}
