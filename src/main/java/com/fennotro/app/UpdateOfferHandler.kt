/*
 * Callback given to checkForUpdate. It copies the offered version, notes and URL into Compose
 * state and only then sets showUpdateDialog, so the dialog opens with its fields already filled.
 */
package com.fennotro.app

import androidx.compose.runtime.MutableState

internal class UpdateOfferHandler(
    private val updateVersion: MutableState<String>,
    private val updateNotes: MutableState<String?>,
    private val updateUrl: MutableState<String>,
    private val showUpdateDialog: MutableState<Boolean>
) : Function3<String, String?, String, Unit> {
    override fun invoke(version: String, notes: String?, url: String) {
        updateVersion.value = version
        updateNotes.value = notes
        updateUrl.value = url
        showUpdateDialog.value = true
    }
}
