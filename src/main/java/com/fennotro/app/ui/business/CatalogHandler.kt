/*
 * Callable that writes a new catalog list into the shared business profile state.
 */
package com.fennotro.app.ui.business

import androidx.compose.runtime.MutableState
import com.fennotro.app.data.api.BusinessMe
import com.fennotro.app.data.api.CatalogItem

// Substitui o catálogo no estado local.
internal class CatalogHandler(private val me: MutableState<BusinessMe?>) : (List<CatalogItem>) -> Unit {
    override fun invoke(list: List<CatalogItem>) {
        // While the profile is null, the safe call keeps it null and the list is dropped.
        me.value = me.value?.copy(catalog = list)
    }
}
