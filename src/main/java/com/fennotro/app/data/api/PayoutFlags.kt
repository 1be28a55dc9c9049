package com.fennotro.app.data.api

// ── Payouts ───────────────────────────────────────────────────────────────────

data class PayoutFlags(
    val mp: Boolean = false, val stripe: Boolean = false, val stripe_pending: Boolean = false,
    val mp_available: Boolean = false, val stripe_available: Boolean = false
)
