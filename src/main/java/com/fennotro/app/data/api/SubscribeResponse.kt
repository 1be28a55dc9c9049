package com.fennotro.app.data.api

/**
 * Subscribe response. `subscribed` — current state (true if now subscribed).
 */
data class SubscribeResponse(
    val ok: Boolean = false,
    val subscribed: Boolean = false,
    val error: String? = null
)
