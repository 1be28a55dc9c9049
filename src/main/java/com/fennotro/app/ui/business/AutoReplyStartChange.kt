/*
 * Stores the edited start time cut to five characters; AutoReplySave checks its format only when
 * saving.
 */
package com.fennotro.app.ui.business

import androidx.compose.runtime.MutableState

internal class AutoReplyStartChange(private val start: MutableState<String>) :
    Function1<String, Unit> {
  override fun invoke(startTime: String) = setAutoReplyStart(start, startTime.take(5))
}
