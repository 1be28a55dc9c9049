/*
 * A function object that writes its fixed option into the shared selected state each time it is
 * called.
 */
package com.fennotro.app.ui.browser

import androidx.compose.runtime.MutableState

private class SelectOptionAction(
    private val option: String,
    private val selected: MutableState<String>
) : Function0<Unit> {
    override fun invoke() {
        selected.value = option
    }
}
