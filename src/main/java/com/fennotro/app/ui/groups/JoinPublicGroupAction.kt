/*
 * Joins a public group when invoked with no arguments, launching the request in the given
 * coroutine scope. It shares the joining and error states with the UI, raising joining during the
 * call and setting error on failure.
 */
package com.fennotro.app.ui.groups

import androidx.compose.runtime.MutableState
import com.fennotro.app.data.api.ApiClient
import com.fennotro.app.data.model.Group
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class JoinPublicGroupAction(
    private val scope: CoroutineScope,
    private val group: Group,
    private val onJoined: () -> Unit,
    private val joining: MutableState<Boolean>,
    private val error: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            joining.value = true
            // Clears any message from an earlier failed attempt before retrying.
            error.value = null
            try {
                ApiClient.api.joinPublicGroup(group.id)
                // Runs inside the try, so an exception thrown by onJoined is also shown as a join
                // error.
                onJoined()
            } catch (e: Exception) {
                error.value = "Não foi possível entrar no grupo. Tente novamente."
            }
            // Reached after success or a caught exception, so the spinner stops in both cases.
            joining.value = false
        }
    }
}
