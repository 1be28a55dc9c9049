/*
 * Chooses the business account path: records "business" and jumps to step 2, whose title is "Dados
 * da empresa".
 */
package com.fennotro.app.ui.auth

import androidx.compose.runtime.MutableState

internal class SelectBusinessAccount(
    private val accountType: MutableState<String>,
    private val step: MutableState<Int>,
) : Function0<Unit> {
  override fun invoke(): Unit {
    setAccountType(accountType, "business")
    setStep(step, 2)
  }
}
