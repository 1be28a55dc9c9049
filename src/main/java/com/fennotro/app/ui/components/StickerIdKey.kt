/*
 * Maps a sticker to its id, for use as an item key.
 */
package com.fennotro.app.ui.components

import com.fennotro.app.data.model.Sticker

internal data object StickerIdKey : (Sticker) -> Any {
    override fun invoke(sticker: Sticker): Any = sticker.id
}
