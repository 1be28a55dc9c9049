/*
 * Stops the ringtone and cancels vibration on dispose; either may be null, and separate try blocks
 * keep one failure from skipping the other.
 */
package com.fennotro.app.ui.call

import android.media.Ringtone
import android.os.Vibrator
import androidx.compose.runtime.DisposableEffectResult

// Parar toque e vibracao ao sair da tela.
internal class RingingDisposable(
    private val ringtone: Ringtone?,
    private val vibrator: Vibrator?,
) : DisposableEffectResult {
    override fun dispose() {
        try { ringtone?.stop() } catch (_: Exception) {}
        try { vibrator?.cancel() } catch (_: Exception) {}
    }
}
