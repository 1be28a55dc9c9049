/*
 * Disconnects the MP account in a coroutine, then reloads the paid-group settings into the given
 * info, price and enabled states.
 */
package com.fennotro.app.ui.groups

import androidx.compose.runtime.MutableState
import com.fennotro.app.data.api.ApiClient
import com.fennotro.app.data.api.GroupPaidInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class DisconnectAndLoadAction(
    private val scope: CoroutineScope,
    private val groupId: Int,
    private val info: MutableState<GroupPaidInfo?>,
    private val price: MutableState<String>,
    private val enabled: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // Reload the settings even if disconnecting failed.
            try {
                // Any Exception from this call is swallowed, so control always moves on to the
                // reload below.
                ApiClient.api.disconnectMp()
            } catch (_: Exception) {
            }
            // This runs inside the same coroutine after disconnectMp returns or throws, so the
            // reload never starts before the disconnect attempt ends.
            paidGroupSettingsDialogLoad(groupId, info, price, enabled)
        }
    }
}
