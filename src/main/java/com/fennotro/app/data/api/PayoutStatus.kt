/*
 * Carries payout provider flags, a fee percent and a list of earnings.
 */
package com.fennotro.app.data.api

/**
 * Every parameter has a default, so a no-argument instance has all flags false, a fee of 10 and no
 * earnings.
 */
data class PayoutStatus(
    val ok: Boolean = false,
    val mp_available: Boolean = false,
    val stripe_available: Boolean = false,
    val mp: Boolean = false,
    val stripe: Boolean = false,
    val stripe_pending: Boolean = false,
    val fee_percent: Int = 10,
    val earnings: List<Earning> = emptyList()
)
