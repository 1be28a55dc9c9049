/*
 * Shows a share target's name as text in medium font weight.
 */
package com.fennotro.app.ui.chat

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

@Composable
internal fun ShareTargetName(name: String) {
    Text(name, fontWeight = FontWeight.Medium)
}
