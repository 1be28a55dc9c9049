package com.fennotro.app.ui.business

import androidx.compose.runtime.MutableState
import com.fennotro.app.data.api.CatalogItem

/**
 * Marks a catalog item as the open one.
 */
internal class OpenItemAction(
    private val item: CatalogItem,
    private val openState: MutableState<CatalogItem?>
) : () -> Unit {
    override fun invoke() {
        // Stores this item itself; tapping another item replaces it rather than toggling.
        openState.value = item
    }
}
