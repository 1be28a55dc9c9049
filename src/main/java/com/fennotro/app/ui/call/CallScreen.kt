/*
 * Runs one voice or video call, outgoing or incoming, as a Compose screen. It remembers a
 * CallMedia and a set of state holders, and registers effects for the call service, permissions,
 * audio routing, a proximity wake lock, ringing and end-of-call cleanup. A LaunchedEffect drives
 * the signalling. It honours a cancel that arrived earlier, collects WebSocket events, fetches ICE
 * servers and connects. For incoming calls it waits until ringing stops and applies the remote
 * offer, then creates and sends the local description. User-driven endings go through the local
 * finish, which hands all of this shared state to finishWith.
 */
package com.fennotro.app.ui.call

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.RingtoneManager
import android.os.PowerManager
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Cameraswitch
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.fennotro.app.CallService
import com.fennotro.app.MainApp
import com.fennotro.app.data.api.ApiClient
import com.fennotro.app.data.api.RejectCallRequest
import com.fennotro.app.data.ws.WebSocketManager
import com.fennotro.app.ui.theme.fennotroDark
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.PeerConnection
import org.webrtc.RtpTransceiver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

/**
 * Each of these only reads or writes the value of the state passed in; a write recomposes whatever
 * reads that state.
 */
internal fun isEnded(state: MutableState<Boolean>) = state.value
internal fun setEnded(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setPeerAnswered(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setStatusText(state: MutableState<String>, value: String) { state.value = value }
internal fun isRinging(state: MutableState<Boolean>) = state.value
internal fun everConnected(state: MutableState<Boolean>) = state.value
internal fun setFrontCamera(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/** Tela de chamada de voz ou vídeo, de saída ou recebida (Screen.Call). */
@Composable
fun CallScreen(
    peerId: Int,
    callType: String,
    incoming: Boolean,
    incomingSdp: String?,
    callerName: String?,
    callerAvatar: String?,
    myId: Int,
    myName: String,
    myAvatar: String,
    callId: String?,
    onEnd: () -> Unit,
) {
    val context = LocalContext.current
    val view = LocalView.current
    val scope = rememberCoroutineScope()
    val isVideo = callType == "video"
    // An incoming call keeps the id it was given, and an outgoing call gets a random UUID.
    // remember keeps the id stable across recompositions, because cancels and signals are matched
    // against it.
    val myCallId = remember { callId ?: UUID.randomUUID().toString() }
    val eglBase = remember { EglBase.create() }
    // Built once per screen. It releases eglBase in its own release method.
    val media = remember { CallMedia(context, eglBase, isVideo) }
    val ended = remember { mutableStateOf(false) }
    val peerAnswered = remember { mutableStateOf(false) }
    val statusText = remember { mutableStateOf(if (incoming) "Chamada recebida" else "Chamando…") }
    // Starts as "missed"; finish can replace it through finalStatus, as the decline button does
    // with "rejected".
    val callFinalStatus = remember { mutableStateOf("missed") }
    val callStartTime = remember { mutableStateOf<Long?>(null) }
    // True only for incoming calls. It gates the ringtone effect, the accept and decline buttons,
    // and the wait before the offer is applied.
    val isRinging = remember { mutableStateOf(incoming) }
    val everConnected = remember { mutableStateOf(false) }
    val connected = remember { mutableStateOf(false) }
    val disconnectWatch = remember { mutableStateOf<Job?>(null) }
    val restartJob = remember { mutableStateOf<Job?>(null) }
    val frontCamera = remember { mutableStateOf(true) }
    val remoteVideo = remember { mutableStateOf<VideoTrack?>(null) }
    val permissions = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions(), ::permLauncher)
    // Binds the screen's state into finishWith. sendEnd defaults to true, and the decline path
    // passes false after calling rejectCall itself.
    fun finish(text: String, finalStatus: String? = null, sendEnd: Boolean = true) = finishWith(
        scope, ended, statusText, callFinalStatus, myCallId, media, eglBase, context, onEnd, myId, peerId,
        callStartTime, incoming, callType, text, finalStatus, sendEnd,
    )

    DisposableEffect(Unit) {
        MainApp.setCallScreenActive(true)
        view.keepScreenOn = true
        CallService.start(context, callerName.orEmpty(), isVideo)
        // RECORD_AUDIO is always wanted and CAMERA only for video; only ungranted ones are
        // requested, and no prompt appears when all are granted.
        val wanted = listOfNotNull(Manifest.permission.RECORD_AUDIO, if (isVideo) Manifest.permission.CAMERA else null)
            .filter { ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED }
        if (wanted.isNotEmpty()) permissions.launch(wanted.toTypedArray())
        KeepScreenOnEffect(view)
    }
    DisposableEffect(Unit) {
        val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // The previous mode is saved before switching, so the disposable returned by
        // AudioModeEffect receives it. The speaker is on for video and off for voice.
        val prevMode = am.mode
        am.mode = AudioManager.MODE_IN_COMMUNICATION
        am.isSpeakerphoneOn = isVideo
        AudioModeEffect(am, prevMode)
    }
    DisposableEffect(Unit) {
        // A voice call turns the screen off while the phone is at the ear.
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        // Only voice calls on devices that support this lock level get it. The timeout is
        // 60*60*1000 = 3,600,000 ms, one hour.
        val lock = if (!isVideo && pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK))
            pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "fennotro:call").apply { acquire(60 * 60 * 1000L) }
        else null
        WakeLockEffect(lock)
    }
    // Keyed on isRinging, so when ringing becomes false the previous run is disposed and the new
    // run returns an empty disposable.
    DisposableEffect(isRinging.value) {
        if (!isRinging.value) return@DisposableEffect onDispose {}
        val ringtone = try {
            RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))?.apply { play() }
        } catch (_: Exception) { null }
        val vibrator = context.getSystemService(Vibrator::class.java)
        // The waveform is 0 ms delay, 800 ms on and 800 ms off; repeat index 0 loops the whole
        // pattern.
        try { vibrator?.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 800, 800), 0)) } catch (_: Exception) {}
        RingingDisposable(ringtone, vibrator)
    }
    DisposableEffect(Unit) { CallEndDisposable(myCallId, media, eglBase, context, ended, myId, peerId) }

    LaunchedEffect(Unit) {
        // A cancel that came by push before the screen opened ends the call at once.
        if (incoming && MainApp.cancelledCalls[peerId]?.substringBefore('|') == myCallId) {
            MainApp.cancelledCalls.remove(peerId)
            setEnded(ended, true)
            MainApp.endedCallIds.add(myCallId)
            onEnd()
            return@LaunchedEffect
        }
        // Runs as a child coroutine, so setup below proceeds while events are collected. It is
        // cancelled along with this effect.
        launch {
            WebSocketManager.events.collect(CallSignalCollector(
                peerId, myCallId, incoming, media, this, eglBase, onEnd, ended, peerAnswered, statusText, scope,
                callFinalStatus, context, myId, callStartTime, callType, myName, myAvatar, isRinging, everConnected,
            ))
        }
        // A failed fetch falls back to an empty list, and the connection is still attempted
        // without ICE servers.
        val ice = try { ApiClient.api.getCallsIceServers().iceServers.orEmpty() } catch (_: Exception) { emptyList() }
        val observer = object : PeerConnection.Observer {
            override fun onIceCandidate(candidate: IceCandidate) =
                sendSignal(myId, peerId, myCallId, "call-ice", iceCandidateSignal(candidate))
            override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) {
                val block = onConnectionChange(
                    newState, scope, ended, disconnectWatch, connected, everConnected, peerAnswered, statusText,
                    callFinalStatus, callStartTime, isVideo, incoming, restartJob, media, callType, myName, myAvatar,
                    myId, peerId, myCallId, eglBase, context, onEnd,
                )
                // The observer callback only computes the block; the work itself runs in the
                // screen's coroutine scope.
                scope.launch { block() }
            }
            override fun onTrack(transceiver: RtpTransceiver) {
                (transceiver.receiver.track() as? VideoTrack)?.let { remoteVideo.value = it }
            }
        }
        // Checked after the network fetch, during which the event collector may already have ended
        // the call.
        if (ended.value) return@LaunchedEffect
        val pc = media.connect(ice, observer) ?: return@LaunchedEffect finish("Falha ao iniciar a chamada")
        if (incoming) {
            // Suspends until isRinging turns false through accept or decline. The current value is
            // emitted first, so an already-false value passes at once.
            snapshotFlow { isRinging.value }.first { !it }
            // On decline, finish marks the call ended, and the offer is then never applied.
            if (ended.value) return@LaunchedEffect
            statusText.value = "Conectando…"
            // A blank SDP counts as missing, and the offer is fetched from the server instead. A
            // fetch failure yields null and ends the call.
            val sdp = incomingSdp?.takeIf { it.isNotBlank() }
                ?: try { ApiClient.api.getPendingCall(peerId).sdp } catch (_: Exception) { null }
            if (sdp == null || !setRemote(pc, SessionDescription(SessionDescription.Type.OFFER, sdp)))
                return@LaunchedEffect finish("Falha ao conectar a chamada")
            // Flushes candidates that arrived while the offer was still pending.
            media.onRemoteDescriptionSet()
        }
        // The description is sent as "call-answer" when incoming and "call-offer" when outgoing.
        val local = createSdp(pc, iceRestart = false) ?: return@LaunchedEffect finish("Falha ao conectar a chamada")
        if (setLocal(pc, local)) {
            sendLocalDescription(media, ended, callType, myName, myAvatar, myId, peerId, myCallId,
                if (incoming) "call-answer" else "call-offer", 1500L)
        }
    }

    Box(Modifier.fillMaxSize().background(fennotroDark)) {
        if (isVideo) {
            // The full-screen remote view appears once onTrack supplies a video track.
            remoteVideo.value?.let { track ->
                AndroidView(
                    factory = { SurfaceViewRenderer(it).apply { init(eglBase.eglBaseContext, null); track.addSink(this) } },
                    modifier = Modifier.fillMaxSize(),
                    onRelease = { it.release() },
                )
            }
            // The local preview sits in a 110x160 dp corner box. update reruns when frontCamera
            // changes, so the image is mirrored only for the front camera.
            media.videoTrack?.let { track ->
                AndroidView(
                    factory = { SurfaceViewRenderer(it).apply { init(eglBase.eglBaseContext, null); track.addSink(this) } },
                    update = { it.setMirror(frontCamera.value) },
                    modifier = Modifier.align(Alignment.TopEnd).systemBarsPadding().padding(16.dp).size(110.dp, 160.dp),
                    onRelease = { it.release() },
                )
            }
        }
        Column(
            Modifier.fillMaxSize().systemBarsPadding().padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(48.dp))
            Text(callerName.orEmpty(), color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            Text(if (isVideo) "Chamada de vídeo" else "Chamada de voz", color = Color.White.copy(alpha = 0.7f), fontSize = 14.sp)
            Spacer(Modifier.height(4.dp))
            Text(statusText.value, color = Color.White, fontSize = 16.sp)
            Spacer(Modifier.weight(1f))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                if (isRinging.value) {
                    // Decline stops ringing, tells the server through rejectCall (a failure there
                    // is ignored), then finishes as "rejected" without sending an end signal.
                    CallButton(Icons.Filled.CallEnd, "Recusar", Color(0xFFEF4444)) {
                        isRinging.value = false
                        scope.launch {
                            try { ApiClient.api.rejectCall(RejectCallRequest(peerId, myCallId)) } catch (_: Exception) {}
                            finish("Chamada recusada", finalStatus = "rejected", sendEnd = false)
                        }
                    }
                    // Accepting only clears isRinging, which resumes the setup waiting in the
                    // LaunchedEffect.
                    CallButton(Icons.Filled.Call, "Atender", Color(0xFF22C55E)) { isRinging.value = false }
                } else {
                    val capturer = media.capturer
                    // Shown only for video calls that have a capturer. The handler receives
                    // frontCamera so the label and mirroring follow the switch.
                    if (isVideo && capturer != null) {
                        CallButton(Icons.Filled.Cameraswitch, if (frontCamera.value) "Usar câmera traseira" else "Usar câmera frontal",
                            Color.White.copy(alpha = 0.2f)) { capturer.switchCamera(FrontCameraSwitchHandler(frontCamera)) }
                    }
                    CallButton(Icons.Filled.CallEnd, "Desligar", Color(0xFFEF4444)) { finish("Chamada encerrada") }
                }
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

@Composable
private fun CallButton(icon: androidx.compose.ui.graphics.vector.ImageVector, label: String, color: Color, onClick: () -> Unit) {
    // A 64 dp circular button with a white icon; label becomes the icon's content description.
    FilledIconButton(
        onClick = onClick, modifier = Modifier.size(64.dp), shape = CircleShape,
        colors = IconButtonDefaults.filledIconButtonColors(containerColor = color, contentColor = Color.White),
    ) { Icon(icon, contentDescription = label) }
}
