package com.fennotro.app.ui.business

import androidx.compose.runtime.MutableState

internal class BroadcastTextChange(private val text: MutableState<String>) : Function1<String, Unit> {
  /**
   * Truncates input to 1500 characters as the user types.
   */
  override fun invoke(it: String) = setBroadcastText(text, it.take(1500))
}
