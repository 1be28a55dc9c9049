/*
 * Serves as a Compose DisposableEffect result: on dispose it detaches the given observer from the
 * given lifecycle, so it stops receiving events.
 */
package com.fennotro.app.ui.groups

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

private class LifecycleObserverDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
    }
}
