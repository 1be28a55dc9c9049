/*
 * Link check result whose Kotlin defaults are: not ok, level "safe", HTTPS true.
 */
package com.fennotro.app.data.api

data class LinkCheckResponse(
    val ok: Boolean = false,
    val level: String = "safe",
    val reasons: List<String>? = null,
    val domain: String? = null,
    val https: Boolean = true
)
