/*
 * Password field callback: stores each input and resets the error to null, mirroring the email
 * handler.
 */
package com.fennotro.app.ui.auth

import androidx.compose.runtime.MutableState

internal class PasswordChangeAction(
    private val password: MutableState<String>,
    private val error: MutableState<String?>,
) : Function1<String, Unit> {
  override fun invoke(input: String): Unit {
    setPassword(password, input)
    setError(error, null)
  }
}
