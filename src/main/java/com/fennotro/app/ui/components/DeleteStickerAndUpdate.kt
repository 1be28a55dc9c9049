/*
 * Deletes a sticker through the API, then removes it from the list by id.
 */
package com.fennotro.app.ui.components

import androidx.compose.runtime.MutableState
import com.fennotro.app.data.api.ApiClient
import com.fennotro.app.data.model.Sticker

internal suspend fun deleteStickerAndUpdate(
    sticker: Sticker,
    stickers: MutableState<List<Sticker>>,
) {
    // Any exception skips the list update, so the list stays unchanged on failure.
    try {
        ApiClient.api.deleteSticker(sticker.id)
        stickers.value = stickers.value.filter { it.id != sticker.id }
    } catch (_: Exception) {
    }
}
