/*
 * The recorder's three states: idle, recording, or paused partway through a recording.
 */
package com.fennotro.app.ui.components

internal enum class RecordingState { IDLE, RECORDING, PAUSED }
