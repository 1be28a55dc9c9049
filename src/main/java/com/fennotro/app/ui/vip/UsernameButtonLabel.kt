/*
 * Composable label for the verify button, driven by the shared checking flag that
 * UsernameCheckClick sets and UsernameCheckAction clears.
 */
package com.fennotro.app.ui.vip

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Label do botão "Verificar" (mostra "…" enquanto checa). */
internal class UsernameButtonLabel(private val checkingState: MutableState<Boolean>) {
    @Composable
    operator fun invoke(@Suppress("UNUSED_PARAMETER") rowScope: RowScope) {
        // Reading checkingState.value here makes this text recompose whenever the flag changes,
        // swapping between the ellipsis and "Verificar".
        Text(if (checkingState.value) "…" else "Verificar")
    }
}
