/*
 * Closes the picker when an item is chosen, then opens the stored peer by its id, display name and
 * avatar.
 */
package com.fennotro.app.ui.components

import com.fennotro.app.data.api.CatalogItem
import com.fennotro.app.data.model.PeerInfo

internal class CatalogPickAction(
    private val onDismiss: () -> Unit,
    private val open: (Int, String, String?) -> Unit,
    private val peerInfo: PeerInfo
) : (CatalogItem) -> Unit {
    /**
     * The chosen item is never read, so every pick opens the same peerInfo.
     */
    override fun invoke(item: CatalogItem) {
        onDismiss()
        open(peerInfo.id, peerInfo.display_name, peerInfo.avatar_url)
    }
}
