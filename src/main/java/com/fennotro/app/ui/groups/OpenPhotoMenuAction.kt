/*
 * Opens the photo menu by setting the shared showPhotoMenu state to true.
 */
package com.fennotro.app.ui.groups

import androidx.compose.runtime.MutableState

internal class OpenPhotoMenuAction(
    private val showPhotoMenu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        setShowPhotoMenu(showPhotoMenu, true)
    }
}
