/*
 * Carries a catalog result: a success flag, an optional item list and optional error text.
 */
package com.fennotro.app.data.api

data class CatalogResponse(val ok: Boolean = false, val catalog: List<CatalogItem>? = null, val error: String? = null)
