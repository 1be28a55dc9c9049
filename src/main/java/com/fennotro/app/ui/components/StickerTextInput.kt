/*
 * Text-change callback that stores each new string in the shared sticker text state.
 */
package com.fennotro.app.ui.components

import androidx.compose.runtime.MutableState

internal class StickerTextInput(
    private val stickerText: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(text: String) {
        stickerText.value = text
    }
}
