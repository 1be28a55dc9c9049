/*
 * Holds counts for a business summary plus a per-day BizDay list; only avgResponseMin is nullable,
 * so its absence stays distinct from zero.
 */
package com.fennotro.app.data.api

data class BizStats(
    val received: Int = 0,
    val sent: Int = 0,
    val customers: Int = 0,
    val newCustomers: Int = 0,
    val answeredPct: Int = 0,
    val avgResponseMin: Int? = null,
    val subscribers: Int = 0,
    val broadcasts: Int = 0,
    val daily: List<BizDay> = emptyList()
)
