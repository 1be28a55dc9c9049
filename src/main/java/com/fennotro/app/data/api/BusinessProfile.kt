/*
 * Holds a business's plan, catalog, hours and subscription flags; every field has a default, and
 * open_now starts true.
 */
package com.fennotro.app.data.api

data class BusinessProfile(
    val ok: Boolean = false,
    val active: Boolean = false,
    val plan: String? = null,
    val catalog: List<CatalogItem> = emptyList(),
    val hours: BizHours? = null,
    val open_now: Boolean = true,
    val can_subscribe: Boolean = false,
    val subscribed: Boolean = false
)
