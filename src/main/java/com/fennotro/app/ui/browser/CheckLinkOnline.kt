/*
 * Asks the API to check a URL off the main thread and returns null if the call fails.
 */
package com.fennotro.app.ui.browser

import com.fennotro.app.data.api.ApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun checkLinkOnline(url: String) = try {
    withContext(Dispatchers.IO) { ApiClient.api.checkLink(url) }
} catch (_: Exception) { null }
