/*
 * Opens the block confirmation dialog by setting its shared visibility flag to true.
 */
package com.fennotro.app.ui.components

import androidx.compose.runtime.MutableState

internal class ShowBlockConfirm(
    private val showBlockConfirm: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showBlockConfirm.value = true
    }
}
