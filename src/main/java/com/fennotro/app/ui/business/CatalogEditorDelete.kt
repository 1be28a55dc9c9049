/*
 * Deletes a catalog item by its id and hands the returned catalog to onDone. Any exception, a null
 * response or a null catalog shows a failure toast instead.
 */
package com.fennotro.app.ui.business

import com.fennotro.app.data.api.ApiClient
import com.fennotro.app.data.api.CatalogItem
import com.fennotro.app.data.api.CatalogResponse

suspend fun catalogEditorDelete(
    item: CatalogItem,
    onDone: (List<CatalogItem>) -> Unit,
    toast: (String) -> Unit,
) {
    val periodicCatalog: CatalogResponse? = try {
        ApiClient.api.deleteCatalogItem(item.id)
    } catch (_: Exception) {
        null
    }
    periodicCatalog?.catalog?.let(onDone) ?: toast("Não foi possível apagar.")
}
