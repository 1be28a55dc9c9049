/*
 * Save-button label that reads the saving flag and shows "Salvando…" while a save runs, otherwise
 * "Salvar".
 */
package com.fennotro.app.ui.business

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun RowScope.CatalogEditorSaveLabel(savingState: MutableState<Boolean>) {
    Text(if (catalogEditorSaving(savingState)) "Salvando…" else "Salvar")
}
