/*
 * Stores the edited broadcast text truncated to its first 1500 characters.
 */
package com.fennotro.app.ui.business

import androidx.compose.runtime.MutableState

internal class BroadcastTextChange(private val text: MutableState<String>) : Function1<String, Unit> {
  override fun invoke(message: String) = setBroadcastText(text, message.take(1500))
}
