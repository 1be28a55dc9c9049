/*
 * Clears the held conversation when invoked, so it can be passed as a plain no-argument callback.
 */
package com.fennotro.app.ui.chats

import androidx.compose.runtime.MutableState
import com.fennotro.app.data.model.Conversation

class ClearConvToHideAction(
    private val convToHide: MutableState<Conversation?>
) : () -> Unit {
    override fun invoke() {
        convToHide.value = null
    }
}
