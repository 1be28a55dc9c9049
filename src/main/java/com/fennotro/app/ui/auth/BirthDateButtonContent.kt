/*
 * Draws the inside of the birth-date picker button: a small calendar icon, a gap, then the picked
 * date's label or a placeholder prompt. The shared millisecond state is read on each
 * recomposition, so setting it elsewhere updates the text.
 */
package com.fennotro.app.ui.auth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.BirthDateButtonContent(birthDateMillis: MutableState<Long?>) {
    Icon(Icons.Default.CalendarMonth, null, Modifier.size(18.dp))
    Spacer(Modifier.width(8.dp))
    // Read once so the text and its colour depend on the same value; null shows the prompt at half
    // opacity.
    val birthDate = birthDateMillis.value
    Text(
        text = birthDate?.let { formatDateLabel(it) } ?: "Selecionar data de nascimento",
        color = if (birthDate != null)
            MaterialTheme.colorScheme.onSurface
        else
            MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f)
    )
}
