package com.fennotro.app.ui.components

import androidx.compose.runtime.MutableState

/**
 * Writes each edited text straight into the shared state.
 */
private class StickerTextInput(
    private val stickerText: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(text: String) {
        stickerText.value = text
    }
}
