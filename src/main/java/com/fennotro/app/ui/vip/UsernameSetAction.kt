/*
 * Asks the backend to set the cleaned username, clears the applying flag, then reports exactly one
 * message through onMessage.
 */
package com.fennotro.app.ui.vip

import androidx.compose.runtime.MutableState
import com.fennotro.app.data.api.ApiClient

/** Define o novo @ do usuário. */
internal class UsernameSetAction(
    private val clean: String,
    private val onMessage: (String) -> Unit,
    private val applyingState: MutableState<Boolean>,
) {
    suspend fun execute() {
        val r = try {
            ApiClient.api.setUsername(clean)
        } catch (e: Exception) {
            null
        }
        // Cleared before the message is chosen, on success and failure alike, so the busy state
        // also ends when the request threw.
        applyingState.value = false
        // Example: ok true shows the success text with @clean; ok false with error E shows E; ok
        // false with no error, or an exception (r null), shows the generic failure text.
        val msg = when {
            r?.ok == true -> "Pronto! Agora você é @$clean"
            r != null -> r.error ?: "Não foi possível trocar agora."
            else -> "Não foi possível trocar agora."
        }
        onMessage(msg)
    }
}
