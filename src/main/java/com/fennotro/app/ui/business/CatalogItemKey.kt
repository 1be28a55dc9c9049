package com.fennotro.app.ui.business

import com.fennotro.app.data.api.CatalogItem

/**
 * Uses the catalog item id as its lazy layout key.
 */
private object CatalogItemKey : (CatalogItem) -> Any {
    /**
     * Ids must be unique within the list, since duplicate lazy layout keys throw.
     */
    override fun invoke(item: CatalogItem): Any = item.id
}
