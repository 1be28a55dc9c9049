/*
 * Closes the attachment menu by setting the shared visibility state to false.
 */
package com.fennotro.app.ui.components

import androidx.compose.runtime.MutableState

internal class CloseAttachMenuAction(
    private val showAttachMenu: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        showAttachMenu.value = false
    }
}
