/*
 * Result of saving paid settings: an ok flag, the stored values and optional error text.
 */
package com.fennotro.app.data.api

data class GroupPaidSaved(
    val ok: Boolean = false,
    val enabled: Boolean = false,
    val price_brl: Double = 0.0,
    val error: String? = null,
)
