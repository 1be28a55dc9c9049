/*
 * A no-argument callback that hides the clear-history confirmation by setting its flag to false.
 */
package com.fennotro.app.ui.groupchat

import androidx.compose.runtime.MutableState

internal class HideClearHistoryDialog(
    private val showClearConfirm: MutableState<Boolean>
) : Function0<Unit> {
    override operator fun invoke() {
        showClearConfirm.value = false
    }
}
