/*
 * Sends a URL to the group from a new coroutine in the given scope, so the caller returns at once;
 * sendGroupLinkMessage makes the request and updates the list.
 */
package com.fennotro.app.ui.groupchat

import androidx.compose.runtime.MutableState
import com.fennotro.app.data.model.GroupMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class GroupLinkSender(
    private val scope: CoroutineScope,
    private val groupId: Int,
    private val messages: MutableState<List<GroupMessage>>,
) : (String) -> Unit {
    override fun invoke(url: String) {
        scope.launch {
            sendGroupLinkMessage(groupId, url, messages)
        }
    }
}
