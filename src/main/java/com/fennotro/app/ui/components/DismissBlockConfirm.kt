/*
 * Hides the block confirmation dialog by clearing its shared visibility flag.
 */
package com.fennotro.app.ui.components

import androidx.compose.runtime.MutableState

internal class DismissBlockConfirm(
    private val showBlockConfirm: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showBlockConfirm.value = false
    }
}
