/*
 * Serves as a no-argument callback that sends the edited group settings to the server in a
 * coroutine on the given scope. The trimmed name is taken before launching, but the other edit
 * fields are read inside the coroutine when the request is built.
 */
package com.fennotro.app.ui.groupchat

import androidx.compose.runtime.MutableState
import com.fennotro.app.data.api.ApiClient
import com.fennotro.app.data.api.UpdateGroupRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Saves group settings, then updates the shown group name and closes the sheet. */
class SaveGroupSettings(
    private val scope: CoroutineScope,
    private val editNameState: MutableState<String>,
    private val groupId: Int,
    private val editDescState: MutableState<String>,
    private val editPostPermissionState: MutableState<String>,
    private val editRulesState: MutableState<String>,
    private val editIsPublicState: MutableState<Boolean>,
    private val groupDisplayNameState: MutableState<String>,
    private val showSettingsSheetState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        val name = editNameState.value.trim()
        // A blank name stops here without any feedback: "   " trims to "" and no request is sent.
        if (name.isBlank()) return
        scope.launch {
            try {
                ApiClient.api.updateGroup(
                    groupId,
                    UpdateGroupRequest(
                        name        = name,
                        description = editDescState.value.trim(),
                        post_permission = editPostPermissionState.value,
                        rules       = editRulesState.value.trim(),
                        is_public   = editIsPublicState.value,
                    )
                )
                // These updates run only when updateGroup returns without throwing. Any exception
                // goes to the empty catch, so the shown name and the open sheet stay unchanged.
                groupDisplayNameState.value = name
                showSettingsSheetState.value = false
            } catch (e: Exception) {}
        }
    }
}
