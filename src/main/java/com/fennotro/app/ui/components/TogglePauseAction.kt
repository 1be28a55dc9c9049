/*
 * Flips the shared recording state between RECORDING and PAUSED, pausing or resuming the recorder
 * to match.
 */
package com.fennotro.app.ui.components

import android.media.MediaRecorder
import androidx.compose.runtime.MutableState

internal class TogglePauseAction(
    private val recordingState: MutableState<RecordingState>,
    private val recorder: MutableState<MediaRecorder?>
) : () -> Unit {
    override fun invoke() {
        // Any state other than RECORDING, including IDLE, takes the resume branch and becomes
        // RECORDING.
        if (recordingState.value == RecordingState.RECORDING) {
            // If the recorder is null, the call is skipped but the state still changes.
            recorder.value?.pause()
            recordingState.value = RecordingState.PAUSED
        } else {
            recorder.value?.resume()
            recordingState.value = RecordingState.RECORDING
        }
    }
}
