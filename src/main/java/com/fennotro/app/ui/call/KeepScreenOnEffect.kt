/*
 * On disposal, calls MainApp.setCallScreenActive(false) and lets the view's screen turn off again.
 */
package com.fennotro.app.ui.call

import androidx.compose.runtime.DisposableEffectResult

import com.fennotro.app.MainApp

internal class KeepScreenOnEffect(private val view: android.view.View) : DisposableEffectResult {
    override fun dispose() {
        MainApp.setCallScreenActive(false)
        view.keepScreenOn = false
    }
}
