/*
 * Carries a group's paid-access settings, the owner-side figures and a member's own access state
 * in one immutable value.
 */
package com.fennotro.app.data.api

/**
 * Every property has a default, so missing values fall back to them; has_access alone defaults to
 * true, and the price bounds default to 5.0 and 999.0.
 */
data class GroupPaidInfo(
    val ok: Boolean = false,
    val is_owner: Boolean = false,
    val enabled: Boolean = false,
    val price_brl: Double = 0.0,
    val min_price: Double = 5.0,
    val max_price: Double = 999.0,
    val fee_percent: Int = 10,
    val payouts: PayoutFlags? = null,
    val paying_members: Int = 0,
    val earnings: List<Earning> = emptyList(),
    val paid: Boolean = false,
    val price: Double = 0.0,
    val currency: String = "brl",
    val access_until: String? = null,
    val has_access: Boolean = true,
    val pix: Boolean = false,
    val card: Boolean = false,
)
