/*
 * Draws a menu item's label at 14 sp in the given tint, with no change to its alpha.
 */
package com.fennotro.app.ui.browser

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

@Composable
private fun MenuItemLabel(label: String, tint: Color) {
    Text(label, color = tint, fontSize = 14.sp)
}
