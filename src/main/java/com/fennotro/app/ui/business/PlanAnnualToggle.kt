/*
 * Callback that passes each Boolean it receives, together with the held annual state, to
 * setPlanCardAnnual.
 */
package com.fennotro.app.ui.business

import androidx.compose.runtime.MutableState

internal class PlanAnnualToggle(private val annual: MutableState<Boolean>) : (Boolean) -> Unit {
  override fun invoke(value: Boolean) {
    setPlanCardAnnual(annual, value)
  }
}
