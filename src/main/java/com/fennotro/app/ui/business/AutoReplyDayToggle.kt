/*
 * Adds or removes one weekday index in the shared day set each time it is invoked.
 */
package com.fennotro.app.ui.business

import androidx.compose.runtime.MutableState

internal class AutoReplyDayToggle(
    private val on: Boolean,
    private val dayIndex: Int,
    private val days: MutableState<Set<Int>>
) : Function0<Unit> {
  override fun invoke() =
          setAutoReplyDays(
                  days,
                  if (on) autoReplyDays(days) - dayIndex else autoReplyDays(days) + dayIndex
          )
}
