/*
 * Builds an OkHttp request body that streams a content Uri's bytes directly into the request sink.
 */
package com.fennotro.app.util

import android.content.Context
import android.net.Uri
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okio.BufferedSink
import okio.source
import java.io.IOException

/** RequestBody em streaming a partir de uma Uri (não carrega o arquivo inteiro na memória). */
fun Context.uriRequestBody(uri: Uri, mime: String?): RequestBody {
    val resolver = applicationContext.contentResolver
    val type = mime?.toMediaTypeOrNull()
    // Measured once, up front. If the descriptor cannot be opened, -1 marks the length as unknown.
    val length = try {
        resolver.openAssetFileDescriptor(uri, "r")?.use { it.length } ?: -1L
    } catch (e: Exception) {
        -1L
    }
    return object : RequestBody() {
        override fun contentType() = type
        override fun contentLength() = length
        override fun writeTo(sink: BufferedSink) {
            // The stream is reopened on every writeTo call, so each write starts from the
            // beginning.
            val input = resolver.openInputStream(uri) ?: throw IOException("Arquivo indisponível")
            input.source().use { source -> sink.writeAll(source) }
        }
    }
}
