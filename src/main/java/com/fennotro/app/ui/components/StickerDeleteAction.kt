/*
 * Wraps sticker deletion as a no-argument callback that launches the suspend delete in the given
 * scope.
 */
package com.fennotro.app.ui.components

import androidx.compose.runtime.MutableState
import com.fennotro.app.data.model.Sticker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class StickerDeleteAction(
    private val scope: CoroutineScope,
    private val sticker: Sticker,
    private val stickers: MutableState<List<Sticker>>,
) : () -> Unit {
    override fun invoke() {
        // invoke returns at once; the list changes later, when the coroutine finishes.
        scope.launch {
            deleteStickerAndUpdate(sticker, stickers)
        }
    }
}
