/*
 * A function object that stores its fixed option in selected on each call, replacing any earlier
 * choice.
 */
package com.fennotro.app.ui.browser

import androidx.compose.runtime.MutableState

private class SelectOptionTextAction(
    private val option: String,
    private val selected: MutableState<String>
) : Function0<Unit> {
    override fun invoke() {
        selected.value = option
    }
}
