/*
 * A group's paywall: its identity, price, currency, a period_days that defaults to 30, and pix and
 * card availability flags.
 */
package com.fennotro.app.data.api

data class GroupPaywall(
    val group_id: Int = 0,
    val group_name: String? = null,
    val group_avatar: String? = null,
    val price: Double = 0.0,
    val currency: String = "brl",
    val period_days: Int = 30,
    val pix: Boolean = false,
    val card: Boolean = false,
)
