/*
 * Flips the shared collapsed flag on each call; two calls restore the original value.
 */
package com.fennotro.app.ui.groupchat

import androidx.compose.runtime.MutableState

internal class RulesCollapseToggle(
    private val rulesCollapsed: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        rulesCollapsed.value = !rulesCollapsed.value
    }
}
