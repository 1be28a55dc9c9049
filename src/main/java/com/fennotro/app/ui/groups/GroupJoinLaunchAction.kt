/*
 * Builds the click handler that joins a group in the given coroutine scope. It uses the
 * public-group API when publicGroupId is set and the invite-code API otherwise. It shares
 * joiningState, errorState and paywallState with the UI: joining is set at the start, and an error
 * or a paywall is written on failure. On success, onJoined receives the group id, name and avatar.
 */
package com.fennotro.app.ui.groups

import androidx.compose.runtime.MutableState
import com.fennotro.app.data.api.ApiClient
import com.fennotro.app.data.api.GroupPaywall
import com.fennotro.app.data.model.Group
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun GroupJoinLaunchAction(
    scope: CoroutineScope,
    g: Group, inviteCode: String, publicGroupId: Int?,
    joiningState: MutableState<Boolean>, errorState: MutableState<String?>,
    paywallState: MutableState<GroupPaywall?>, onJoined: (Int,String,String?)->Unit,
): () -> Unit {
    val onJoinedAction = GroupJoinOnJoinedAction(g, onJoined)
    return { scope.launch {
        joiningState.value = true; errorState.value = null
        try {
            if (publicGroupId != null) {
                val res = ApiClient.api.joinPublicGroup(publicGroupId)
                if (res.ok) onJoinedAction()
                else errorState.value = res.error ?: "Não foi possível entrar no grupo."
            } else {
                val res = ApiClient.api.joinGroupByInviteCode(inviteCode)
                // Invite joins count as success only with a group_id; a missing name or avatar
                // falls back to g's.
                if (res.ok && res.group_id != null)
                    onJoined(res.group_id, res.group_name ?: g.name, res.group_avatar ?: g.avatar_url)
                else errorState.value = "Não foi possível entrar no grupo."
            }
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation is not reported as a join error.
            throw e
        } catch (e: Exception) {
            val capturedPaywall = paywallFrom(e)
            if (capturedPaywall != null) {
                paywallState.value = capturedPaywall.copy(
                    group_name = capturedPaywall.group_name ?: g.name,
                )
            } else {
                errorState.value = "Erro ao entrar no grupo. Tente novamente."
            }
        }
        joiningState.value = false
    } }
}
