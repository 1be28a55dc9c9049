/*
 * Dismiss handler that calls onDone with null instead of a list.
 */
package com.fennotro.app.ui.business

import com.fennotro.app.data.api.CatalogItem

class CatalogEditorDismiss(
    private val onDone: (List<CatalogItem>?) -> Unit,
) : () -> Unit {
    override fun invoke() = onDone(null)
}
