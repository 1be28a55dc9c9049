/*
 * Holds one ICE server entry with optional credentials, keeping urls as raw JSON because it may be
 * a string or an array.
 */
package com.fennotro.app.data.api

import com.google.gson.JsonElement

data class IceServerConfig(
    val urls: JsonElement? = null,
    val username: String? = null,
    val credential: String? = null,
) {
    fun resolveUrls(): List<String> {
        return when {
            urls == null -> emptyList()
            urls.isJsonPrimitive -> listOf(urls.asString)
            // Array items that cannot be read as a string are skipped, so the array does not fail
            // as a whole.
            urls.isJsonArray -> urls.asJsonArray.mapNotNull { runCatching { it.asString }.getOrNull() }
            else -> emptyList()
        }
    }
}
