/*
 * On disposal, restores the audio mode saved before the call and turns the speakerphone off.
 */
package com.fennotro.app.ui.call

import androidx.compose.runtime.DisposableEffectResult

internal class AudioModeEffect(
    private val audioManager: android.media.AudioManager,
    private val prevMode: Int
) : DisposableEffectResult {
    override fun dispose() {
        audioManager.mode = prevMode
        audioManager.isSpeakerphoneOn = false
    }
}
