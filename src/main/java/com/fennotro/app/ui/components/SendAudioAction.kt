/*
 * Sends a finished recording by first resetting the shared recorder, state and counter, then
 * passing the captured file to onAudioSend.
 */
package com.fennotro.app.ui.components

import android.media.MediaRecorder
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.io.File

internal class SendAudioAction(
    private val onAudioSend: ((File) -> Unit)?,
    private val audioFile: MutableState<File?>,
    private val recorder: MutableState<MediaRecorder?>,
    private val recordingState: MutableState<RecordingState>,
    private val recordingSeconds: MutableIntState
) : () -> Unit {
    override fun invoke() {
        // With no file recorded, this falls back to cancelRecording and never calls onAudioSend.
        val recordedFile = audioFile.value ?: run {
            cancelRecording(recorder, audioFile, recordingState, recordingSeconds)
            return
        }
        // The recorder is released and state reset to IDLE with zero seconds before the callback
        // runs.
        releaseRecorder(recorder)
        recordingState.value = RecordingState.IDLE
        recordingSeconds.intValue = 0
        // Clearing audioFile after copying it into recordedFile means a second invoke takes the
        // cancel path and does not send the same file twice.
        audioFile.value = null
        onAudioSend?.invoke(recordedFile)
    }
}
