/*
 * Click handler that passes true to setCatalogCardCreating with its held state.
 */
package com.fennotro.app.ui.business

import androidx.compose.runtime.MutableState

class CatalogCardCreateAction(
    private val creatingState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() = setCatalogCardCreating(creatingState, true)
}
