/*
 * Saves the edited profile in a coroutine: it first sends the trimmed display name and bio, then,
 * if that call returned a user, may set a new username. The Compose states passed in are shared
 * with the screen, with savingState driving the spinner and errorState and successState the
 * feedback. onUserUpdated receives a user only after a call that returned one, so a failed
 * username change still publishes the already saved profile.
 */
package com.fennotro.app.ui.profile

import androidx.compose.runtime.MutableState
import com.fennotro.app.data.api.ApiClient
import com.fennotro.app.data.api.UpdateProfileRequest
import com.fennotro.app.data.model.User
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SaveProfileAction(
    private val scope: CoroutineScope,
    private val savingState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val successState: MutableState<Boolean>,
    private val currentUser: User?,
    private val onUserUpdated: (User) -> Unit,
    private val displayNameState: MutableState<String>,
    private val bioState: MutableState<String>,
    private val usernameState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // Flags are reset synchronously before launching, so the spinner shows at once and stale
        // error or success messages disappear.
        savingState.value = true
        errorState.value = null
        successState.value = false
        
        scope.launch {
            try {
                val api = ApiClient.api
                var updatedUser = api.updateProfile(
                    UpdateProfileRequest(
                        display_name = displayNameState.value.trim(),
                        bio = bioState.value.trim()
                    )
                ).user
                
                if (updatedUser != null) {
                    val newUsername = usernameState.value.trim()
                    // Only change the username when it differs and has at least 3 characters
                    if (newUsername != currentUser?.username && newUsername.length >= 3) {
                        val usernameResponse = ApiClient.api.setUsername(newUsername)
                        // On failure the profile change has already been saved, so it is shown.
                        if (!usernameResponse.ok) {
                            onUserUpdated(updatedUser)
                            errorState.value = usernameResponse.error ?: "Erro ao alterar username"
                            savingState.value = false
                            return@launch
                        }
                        // If the server returns no username, the name from the profile response is
                        // kept.
                        updatedUser = updatedUser.copy(username = usernameResponse.username ?: updatedUser.username)
                    }
                }
                
                if (updatedUser != null) {
                    onUserUpdated(updatedUser)
                    successState.value = true
                } else {
                    errorState.value = "Erro ao salvar"
                }
            } catch (e: Exception) {
                // Any exception from either call ends here; the finally block still clears
                // savingState, including after the early return above.
                errorState.value = "Erro de conexão"
            } finally {
                savingState.value = false
            }
        }
    }
}
