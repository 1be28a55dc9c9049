/*
 * Shows only the block toggle's label, chosen from the shared blocked state, without the icon or
 * spinner that BlockButtonContent adds.
 */
package com.fennotro.app.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class BlockToggleLabel(
    private val isBlocked: MutableState<Boolean>
) {
    @Composable
    fun RowScope.Label() {
        Text(if (isBlocked.value) "Desbloquear" else "Bloquear")
    }
}
