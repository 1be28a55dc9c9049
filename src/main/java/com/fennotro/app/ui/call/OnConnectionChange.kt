/*
 * Returns a handler that maps a WebRTC connection state onto the shared call state. CONNECTED
 * marks the call answered and live. DISCONNECTED or FAILED start a single watchdog coroutine that
 * tries ICE restarts and, if the link stays down, reports the drop and ends the call. Other
 * states, and any state after the call has ended, are ignored.
 */
package com.fennotro.app.ui.call

import android.content.Context

import androidx.compose.runtime.MutableState

import com.fennotro.app.util.ErrorReporter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.webrtc.EglBase
import org.webrtc.PeerConnection

// Listener WebRTC: estado da conexão.
internal fun onConnectionChange(
    state: PeerConnection.PeerConnectionState,
    scope: CoroutineScope,
    ended: MutableState<Boolean>,
    disconnectWatch: MutableState<Job?>,
    connected: MutableState<Boolean>,
    everConnected: MutableState<Boolean>,
    peerAnswered: MutableState<Boolean>,
    statusText: MutableState<String>,
    callFinalStatus: MutableState<String>,
    callStartTime: MutableState<Long?>,
    isVideo: Boolean,
    incoming: Boolean,
    restartJob: MutableState<Job?>,
    media: CallMedia,
    callType: String,
    myName: String,
    myAvatar: String,
    myId: Int,
    peerId: Int,
    myCallId: String,
    eglBase: EglBase,
    context: Context,
    onEnd: () -> Unit
): CoroutineScope.() -> Unit = onChange@{
    if (ended.value) {
        return@onChange
    }
    when (state) {
        PeerConnection.PeerConnectionState.CONNECTED -> {
            // Stops a pending reconnection watchdog so it cannot end a call that has recovered.
            disconnectWatch.value?.cancel()
            connected.value = true
            everConnected.value = true
            peerAnswered.value = true
            statusText.value = "Conectado"
            callFinalStatus.value = "answered"
            // Keeps the first connect time, so a reconnect does not reset the call duration.
            if (callStartTime.value == null) {
                callStartTime.value = System.currentTimeMillis()
            }
        }
        PeerConnection.PeerConnectionState.DISCONNECTED,
        PeerConnection.PeerConnectionState.FAILED -> {
            connected.value = false
            statusText.value = "Reconectando…"
            // Only one watchdog runs at a time, so repeated DISCONNECTED or FAILED events while it
            // is active launch nothing new.
            if (disconnectWatch.value?.isActive != true) {
                disconnectWatch.value = scope.launch {
                    for (attempt in 0 until 3) {
                        // Restarts happen 2 s, 9 s and 16 s after the drop, each skipped if the
                        // call ended or reconnected meanwhile.
                        delay(if (attempt == 0) 2000L else 7000L)
                        if (ended.value || connected.value) return@launch
                        restartIce(incoming, scope, ended, restartJob, media, callType, myName, myAvatar, myId, peerId, myCallId)
                    }
                    // A last 6 s wait means the call is given up 22 s after the watchdog started.
                    delay(6000L)
                    if (ended.value || connected.value) return@launch
                    ErrorReporter.report("call", "Chamada caiu: conexão perdida após 3 tentativas de reconexão", "video=$isVideo everConnected=${everConnected.value}")
                    finishWith(scope, ended, statusText, callFinalStatus, myCallId, media, eglBase, context, onEnd, myId, peerId, callStartTime, incoming, callType, "Conexão perdida")
                }
            }
        }
        else -> {}
    }
}
