/*
 * Opens the attachment menu by setting the shared visibility state to true.
 */
package com.fennotro.app.ui.components

import androidx.compose.runtime.MutableState

internal class OpenAttachMenuAction(
    private val showAttachMenu: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        showAttachMenu.value = true
    }
}
