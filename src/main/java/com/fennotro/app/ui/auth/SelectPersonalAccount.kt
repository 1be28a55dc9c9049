/*
 * Chooses the personal account path: records "personal" and moves to step 1, the age-verification
 * step.
 */
package com.fennotro.app.ui.auth

import androidx.compose.runtime.MutableState

internal class SelectPersonalAccount(
    private val accountType: MutableState<String>,
    private val step: MutableState<Int>,
) : Function0<Unit> {
  override fun invoke(): Unit {
    setAccountType(accountType, "personal")
    setStep(step, 1)
  }
}
