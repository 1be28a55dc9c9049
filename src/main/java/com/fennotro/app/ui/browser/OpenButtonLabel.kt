/*
 * Shows the open button's text, chosen by the level string.
 */
package com.fennotro.app.ui.browser

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
private fun RowScope.OpenButtonLabel(level: String) {
    // Only the exact value "warn" gives the longer "Entendi, abrir" label, and any other level,
    // including empty, shows "Abrir".
    Text(
        text = if (level == "warn") "Entendi, abrir" else "Abrir",
        fontSize = 16.sp, fontWeight = FontWeight.SemiBold
    )
}
