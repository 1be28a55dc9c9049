/*
 * Click handler that launches catalogEditorDelete for its item in the given scope, so invoke
 * returns at once while the request runs.
 */
package com.fennotro.app.ui.business

import com.fennotro.app.data.api.CatalogItem

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class CatalogEditorDeleteClick(
    private val scope: CoroutineScope,
    private val item: CatalogItem,
    private val onDone: (List<CatalogItem>) -> Unit,
    private val toast: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        scope.launch { catalogEditorDelete(item, onDone, toast) }
    }
}
