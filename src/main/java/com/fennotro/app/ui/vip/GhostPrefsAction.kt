package com.fennotro.app.ui.vip

import androidx.compose.runtime.MutableState
import com.fennotro.app.data.api.ApiClient
import com.fennotro.app.data.api.VipPrefs

/** Salva a preferência modo fantasma no backend. */
internal class GhostPrefsAction(
    private val on: Boolean,
    private val ghostState: MutableState<Boolean>,
) {
    /**
     * The backend's returned value wins over the local guess, so the toggle shows what the server
     * confirmed.
     */
    suspend fun execute() {
        val confirmed = try {
            ApiClient.api.setVipPrefs(VipPrefs(on)).story_ghost
        } catch (e: Exception) {
            // Assumes the server still holds the opposite value.
            !on // falhou: desfaz o toggle
        }
        ghostState.value = confirmed
    }
}
