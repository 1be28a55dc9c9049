/*
 * No-argument callback that calls setPlanCardPro with false for the held state.
 */
package com.fennotro.app.ui.business

import androidx.compose.runtime.MutableState

internal class PlanProOffAction(private val pro: MutableState<Boolean>) : () -> Unit {
  override fun invoke() {
    setPlanCardPro(pro, false)
  }
}
