/*
 * Release info reply; every field stays false or null when absent.
 */
package com.fennotro.app.data.api

data class ApkMetaResponse(
    val ok: Boolean = false,
    val version: String? = null,
    val release_notes: String? = null,
    val download_url: String? = null
)
