/*
 * Looks up the cleaned username on the backend and publishes the outcome. The response, or null if
 * the call throws any exception, goes into checkState. A no-connection message is sent when it is
 * null, and checkingState is cleared last.
 */
package com.fennotro.app.ui.vip

import androidx.compose.runtime.MutableState
import com.fennotro.app.data.api.ApiClient
import com.fennotro.app.data.api.UsernameCheck

/** Verifica o @ digitado no backend. */
internal class UsernameCheckAction(
    private val clean: String,
    private val onMessage: (String) -> Unit,
    private val checkState: MutableState<UsernameCheck?>,
    private val checkingState: MutableState<Boolean>,
) {
    suspend fun execute() {
        val r = try {
            ApiClient.api.checkUsername(clean)
        } catch (e: Exception) {
            null
        }
        checkState.value = r
        // Null means the call threw; the earlier result has already been replaced, so a stale
        // check does not linger.
        if (checkState.value == null) onMessage("Sem conexão. Tente de novo.")
        // Reached on both paths, so the button label always leaves the ellipsis.
        checkingState.value = false
    }
}
