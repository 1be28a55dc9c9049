/*
 * Optimistic ghost-mode switch that writes the requested value to the state at once. It then
 * launches GhostPrefsAction on the scope, which replaces that value with the backend's confirmed
 * one, or with the opposite value if the call throws.
 */
package com.fennotro.app.ui.vip

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Toggle modo fantasma (aplica localmente e salva no backend). */
internal class GhostToggle(
    private val scope: CoroutineScope,
    private val ghostState: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(on: Boolean) {
        ghostState.value = on
        scope.launch {
            GhostPrefsAction(on, ghostState).execute()
        }
    }
}
