/*
 * Holds earnings totals in a currency, defaulting to "brl" with zero sales, net and net30.
 */
package com.fennotro.app.data.api

data class Earning(
    val currency: String = "brl",
    val sales: Int = 0,
    val net: Double = 0.0,
    val net30: Double = 0.0
)
