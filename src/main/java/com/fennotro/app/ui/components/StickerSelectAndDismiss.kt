/*
 * Callback that passes the sticker's url to the selection handler, then dismisses, always in that
 * order.
 */
package com.fennotro.app.ui.components

import com.fennotro.app.data.model.Sticker

internal class StickerSelectAndDismiss(
    private val onStickerSelected: (String) -> Unit,
    private val sticker: Sticker,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onStickerSelected(sticker.url)
        onDismiss()
    }
}
