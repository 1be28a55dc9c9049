/*
 * Email field callback: stores each input and clears the error, so a stale message vanishes while
 * typing.
 */
package com.fennotro.app.ui.auth

import androidx.compose.runtime.MutableState

internal class EmailChangeAction(
    private val email: MutableState<String>,
    private val error: MutableState<String?>,
) : Function1<String, Unit> {
  override fun invoke(input: String): Unit {
    setEmail(email, input)
    setError(error, null)
  }
}
