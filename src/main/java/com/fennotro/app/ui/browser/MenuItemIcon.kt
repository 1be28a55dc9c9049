/*
 * Draws a menu item's icon at 20 dp with no content description.
 */
package com.fennotro.app.ui.browser

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

@Composable
private fun MenuItemIcon(tint: Color, icon: ImageVector) {
    // The 0.85 alpha keeps the icon slightly fainter than the full tint used for the label.
    Icon(icon, null, Modifier.size(20.dp), tint = tint.copy(0.85f))
}
