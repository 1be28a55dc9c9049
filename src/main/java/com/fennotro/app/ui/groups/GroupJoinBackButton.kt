/*
 * Draws a white close icon button that calls onBack when tapped.
 */
package com.fennotro.app.ui.groups

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
internal fun GroupJoinBackButton(onBack: () -> Unit) {
    // The icon has no content description, as null is passed.
    IconButton(onClick = onBack) { Icon(Icons.Default.Close,null,tint=Color.White) }
}
