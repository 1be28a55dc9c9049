/*
 * Stores the edited end time cut to its first five characters, so "18:300" becomes "18:30".
 */
package com.fennotro.app.ui.business

import androidx.compose.runtime.MutableState

internal class AutoReplyEndChange(private val end: MutableState<String>) : Function1<String, Unit> {
  override fun invoke(endTime: String) = setAutoReplyEnd(end, endTime.take(5))
}
