/*
 * Upload reply with url and error strings, each null when absent.
 */
package com.fennotro.app.data.api

data class AudioUploadResponse(
    val url: String? = null,
    val error: String? = null
)
