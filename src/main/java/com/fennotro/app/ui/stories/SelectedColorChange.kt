/*
 * Callback that writes each chosen color string into shared Compose state as given.
 */
package com.fennotro.app.ui.stories

import androidx.compose.runtime.MutableState

internal class SelectedColorChange(private val selectedColor: MutableState<String>) : (String) -> Unit {
    override fun invoke(color: String) { selectedColor.value = color }
}
