/*
 * Turns form text into a text/plain request body after trimming surrounding whitespace; for
 * example, "  Bolo " is sent as "Bolo".
 */
package com.fennotro.app.ui.business

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

// Blank input yields no form part.
object TextToRequestBody : (String) -> RequestBody? {
    override fun invoke(value: String): RequestBody? =
        value.trim()
            .takeIf { trimmed -> trimmed.isNotEmpty() }
            ?.let { trimmed -> trimmed.toRequestBody("text/plain".toMediaTypeOrNull()) }
}
