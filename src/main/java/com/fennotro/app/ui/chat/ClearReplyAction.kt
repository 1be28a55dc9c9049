/*
 * A no-argument callback that clears the reply target by passing the shared state and null to
 * setReplyingTo.
 */
package com.fennotro.app.ui.chat

import androidx.compose.runtime.MutableState
import com.fennotro.app.data.model.Message

internal class ClearReplyAction(private val replyingTo: MutableState<Message?>) : () -> Unit {
    override fun invoke() {
        setReplyingTo(replyingTo, null)
    }
}
