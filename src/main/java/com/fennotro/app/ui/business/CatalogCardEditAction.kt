/*
 * Click handler that passes its captured item and editing state to setCatalogCardEditing.
 */
package com.fennotro.app.ui.business

import androidx.compose.runtime.MutableState

import com.fennotro.app.data.api.CatalogItem

class CatalogCardEditAction(
    private val item: CatalogItem,
    private val editingState: MutableState<CatalogItem?>,
) : () -> Unit {
    override fun invoke() = setCatalogCardEditing(editingState, item)
}
