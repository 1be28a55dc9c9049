/*
 * Wraps the shared recorder, file, state and seconds holders in a no-argument callable that runs
 * cancelRecording on them.
 */
package com.fennotro.app.ui.components

import android.media.MediaRecorder
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.io.File

/**
 * Holds the caller's own MutableState objects, so any change made through them is seen by every
 * reader of those states.
 */
internal class CancelRecordingAction(
    private val recorder: MutableState<MediaRecorder?>,
    private val audioFile: MutableState<File?>,
    private val recordingState: MutableState<RecordingState>,
    private val recordingSeconds: MutableIntState
) : () -> Unit {
    override fun invoke() {
        cancelRecording(recorder, audioFile, recordingState, recordingSeconds)
    }
}
