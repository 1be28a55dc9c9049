/*
 * Click handler for the editor's save button. It holds the form states and callbacks, raises the
 * saving flag synchronously, then launches catalogEditorSave in the given scope. That function
 * clears the flag again when it finishes, so the two must stay paired.
 */
package com.fennotro.app.ui.business

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.fennotro.app.data.api.CatalogItem

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class CatalogEditorSaveClick(
    private val scope: CoroutineScope,
    private val savingState: MutableState<Boolean>,
    private val item: CatalogItem?,
    private val toast: (String) -> Unit,
    private val onDone: (List<CatalogItem>) -> Unit,
    private val imageState: MutableState<Uri?>,
    private val context: Context,
    private val titleState: MutableState<String>,
    private val priceState: MutableState<String>,
    private val descState: MutableState<String>,
    private val linkState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Set before launching so the label switches to "Salvando…" right away, before the
        // coroutine starts.
        setCatalogEditorSaving(savingState, true)
        scope.launch {
            catalogEditorSave(
                item = item,
                toast = toast,
                onDone = onDone,
                imageState = imageState,
                context = context,
                titleState = titleState,
                priceState = priceState,
                descState = descState,
                linkState = linkState,
                savingState = savingState,
            )
        }
    }
}
