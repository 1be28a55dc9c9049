/*
 * On disposal, releases the wake lock if one exists and is held, ignoring any exception from
 * release.
 */
package com.fennotro.app.ui.call

import android.os.PowerManager

import androidx.compose.runtime.DisposableEffectResult

internal class WakeLockEffect(private val lock: PowerManager.WakeLock?) : DisposableEffectResult {
    override fun dispose() {
        try { if (lock?.isHeld == true) lock.release() } catch (_: Exception) {}
    }
}
