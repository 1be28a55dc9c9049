/*
 * Closes the photo menu by setting the shared showPhotoMenu state to false.
 */
package com.fennotro.app.ui.groups

import androidx.compose.runtime.MutableState

internal class DismissPhotoMenuAction(
    private val showPhotoMenu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        setShowPhotoMenu(showPhotoMenu, false)
    }
}
