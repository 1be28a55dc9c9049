/*
 * Zero-argument callback that writes true into the shared annual flag, selecting annual billing.
 */
package com.fennotro.app.ui.vip

import androidx.compose.runtime.MutableState

/** Toggle anual/mensal — ON (anual). */
internal class AnnualOn(private val annualState: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        annualState.value = true
    }
}
