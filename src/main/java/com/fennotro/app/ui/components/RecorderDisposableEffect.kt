/*
 * Serves as the result of a Compose DisposableEffect: when the effect leaves composition or
 * restarts, it passes the recorder state to releaseRecorder.
 */
package com.fennotro.app.ui.components

import android.media.MediaRecorder
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class RecorderDisposableEffect(private val recorderState: MutableState<MediaRecorder?>) :
    DisposableEffectResult {
    override fun dispose() {
        releaseRecorder(recorderState)
    }
}
