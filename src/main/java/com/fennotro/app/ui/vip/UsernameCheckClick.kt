/*
 * Click handler for the verify button: it marks the check as in progress, then launches
 * UsernameCheckAction on the scope with the cleaned username captured at construction.
 */
package com.fennotro.app.ui.vip

import androidx.compose.runtime.MutableState
import com.fennotro.app.data.api.UsernameCheck
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Click do botão "Verificar". */
internal class UsernameCheckClick(
    private val scope: CoroutineScope,
    private val checkingState: MutableState<Boolean>,
    private val clean: String,
    private val onMessage: (String) -> Unit,
    private val checkState: MutableState<UsernameCheck?>,
) : () -> Unit {
    override fun invoke() {
        // Set before launching so the label shows the ellipsis immediately; UsernameCheckAction
        // resets it to false when the lookup ends.
        checkingState.value = true
        scope.launch {
            UsernameCheckAction(clean, onMessage, checkState, checkingState).execute()
        }
    }
}
