/*
 * A one-argument callback that stores each new text value into the shared edit message state.
 */
package com.fennotro.app.ui.groupchat

import androidx.compose.runtime.MutableState

internal class UpdateEditGroupMsgText(private val editGroupMsgText: MutableState<String>) : Function1<String, Unit> {
    override operator fun invoke(newText: String) {
        editGroupMsgText.value = newText
    }
}
