/*
 * Returns null for blank input and leaves absolute or other URLs unchanged. It prefixes paths
 * starting with "/" with BASE, then passes them through ApiClient.serverUrl.
 */
package com.fennotro.app.util

private const val BASE = "https://app.example"

/** Resolve URLs relativas ("/...") para absolutas no servidor. */
fun fullUrl(url: String?): String? {
    if (url.isNullOrBlank()) return null
    return when {
        url.startsWith("http://") || url.startsWith("https://") -> url
        url.startsWith("/") -> com.fennotro.app.data.api.ApiClient.serverUrl("$BASE$url")
        else -> url
    }
}
