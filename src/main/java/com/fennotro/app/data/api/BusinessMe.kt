/*
 * Holds a business account's plan, settings, catalog with its limit, stats and broadcasts left;
 * absent values default to false, null, empty or zero, but open_now defaults to true.
 */
package com.fennotro.app.data.api

data class BusinessMe(
    val ok: Boolean = false,
    val is_business_account: Boolean = false,
    val plan: String? = null,
    val plan_until: String? = null,
    val plan_source: String? = null,
    val link: String? = null,
    val settings: BizSettings? = null,
    val open_now: Boolean = true,
    val catalog: List<CatalogItem> = emptyList(),
    val catalog_limit: Int = 0,
    val stats: BizStats? = null,
    val broadcasts_left: Int = 0
)
