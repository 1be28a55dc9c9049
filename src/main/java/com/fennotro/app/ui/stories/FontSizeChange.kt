/*
 * Callback that stores each chosen font size, in sp, into shared Compose state.
 */
package com.fennotro.app.ui.stories

import androidx.compose.runtime.MutableIntState

internal class FontSizeChange(private val fontSizeSp: MutableIntState) : (Int) -> Unit {
    override fun invoke(sizeSp: Int) { fontSizeSp.intValue = sizeSp }
}
