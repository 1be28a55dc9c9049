/*
 * Reports a broadcast result: ok flag, queued count and optional error, defaulting to false, zero
 * and null.
 */
package com.fennotro.app.data.api

data class BroadcastResponse(val ok: Boolean = false, val queued: Int = 0, val error: String? = null)
