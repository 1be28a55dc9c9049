/*
 * Builds the save button's row content, showing a progress label while the shared saving flag is
 * set and the plain label otherwise.
 */
package com.fennotro.app.ui.groups

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal fun SaveButtonLabel(saving: MutableState<Boolean>): @Composable RowScope.() -> Unit = {
    Text(if (isSaving(
            saving
        )) "Salvando…" else "Salvar")
}
