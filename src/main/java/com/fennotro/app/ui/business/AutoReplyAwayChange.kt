/*
 * Forwards each edited away-message text, untrimmed, into the shared away state through
 * setAutoReplyAway.
 */
package com.fennotro.app.ui.business

import androidx.compose.runtime.MutableState

internal class AutoReplyAwayChange(private val away: MutableState<String>) :
    Function1<String, Unit> {
  override fun invoke(awayText: String) = setAutoReplyAway(away, awayText)
}
