/*
 * Zero-argument callback that writes false into the shared annual flag, selecting monthly billing.
 */
package com.fennotro.app.ui.vip

import androidx.compose.runtime.MutableState

/** Toggle anual/mensal — OFF (mensal). */
internal class AnnualOff(private val annualState: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        annualState.value = false
    }
}
