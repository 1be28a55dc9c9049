/*
 * Writes the away-message switch's new value into its shared state through setAutoReplyAwayOn.
 */
package com.fennotro.app.ui.business

import androidx.compose.runtime.MutableState

internal class AutoReplyAwayOnToggle(private val awayOn: MutableState<Boolean>) :
    Function1<Boolean, Unit> {
  override fun invoke(value: Boolean) = setAutoReplyAwayOn(awayOn, value)
}
