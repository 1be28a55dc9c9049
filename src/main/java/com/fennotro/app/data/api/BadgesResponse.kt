package com.fennotro.app.data.api

// Contadores da aba (badges).
data class BadgesResponse(
    val ok: Boolean = false,
    val chats: Int = 0,
    val groups: Int = 0,
    val stories: Int = 0
)
