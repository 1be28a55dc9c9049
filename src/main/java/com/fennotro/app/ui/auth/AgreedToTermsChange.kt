/*
 * Boolean callback for the terms checkbox: passes checked to setAgreedToTerms and null to
 * setError, so a shown error goes away on toggle.
 */
package com.fennotro.app.ui.auth

import androidx.compose.runtime.MutableState

internal class AgreedToTermsChange(
    private val agreedToTerms: MutableState<Boolean>,
    private val error: MutableState<String?>,
) : Function1<Boolean, Unit> {
  override fun invoke(checked: Boolean): Unit {
    setAgreedToTerms(agreedToTerms, checked)
    setError(error, null)
  }
}
