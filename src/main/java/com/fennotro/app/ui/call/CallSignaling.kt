/*
 * Wraps the callback-based WebRTC SDP calls in suspend functions and runs the signalling around
 * them. createSdp makes an offer or an answer, setLocal and setRemote apply descriptions, and
 * sendLocalDescription waits for ICE gathering before sending through sendSignal. restartIce
 * chains these steps in one job kept in restartJob, and finishWith tears the call down. The shared
 * ended flag stops both: once finishWith sets it, no new restart starts and no description is
 * sent.
 */
package com.fennotro.app.ui.call

import android.content.Context
import androidx.compose.runtime.MutableState
import com.fennotro.app.CallService
import com.fennotro.app.MainApp
import com.fennotro.app.data.api.ApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.webrtc.EglBase
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import kotlin.coroutines.resume

/**
 * Turns the four SdpObserver callbacks into one: a created description comes with true, a finished
 * set with null and true, and any failure with null and false. The error text is dropped.
 */
private fun sdpObserver(onDone: (SessionDescription?, Boolean) -> Unit) = object : SdpObserver {
    override fun onCreateSuccess(sdp: SessionDescription) = onDone(sdp, true)
    override fun onSetSuccess() = onDone(null, true)
    override fun onCreateFailure(error: String) = onDone(null, false)
    override fun onSetFailure(error: String) = onDone(null, false)
}

/**
 * Suspends until the description is applied and returns false on failure. The isActive check stops
 * a late callback from resuming a cancelled coroutine.
 */
internal suspend fun setRemote(pc: PeerConnection, sdp: SessionDescription): Boolean =
    suspendCancellableCoroutine { c -> pc.setRemoteDescription(sdpObserver { _, ok -> if (c.isActive) c.resume(ok) }, sdp) }

internal suspend fun setLocal(pc: PeerConnection, sdp: SessionDescription): Boolean =
    suspendCancellableCoroutine { c -> pc.setLocalDescription(sdpObserver { _, ok -> if (c.isActive) c.resume(ok) }, sdp) }

/** An answer while a remote offer is pending, else an offer (with new ICE credentials on iceRestart). */
internal suspend fun createSdp(pc: PeerConnection, iceRestart: Boolean): SessionDescription? =
    suspendCancellableCoroutine { c ->
        val constraints = MediaConstraints()
        // The IceRestart constraint asks for new ICE credentials, so candidates are gathered and
        // checked again on the same connection.
        if (iceRestart) constraints.mandatory.add(MediaConstraints.KeyValuePair("IceRestart", "true"))
        val observer = sdpObserver { sdp, _ -> if (c.isActive) c.resume(sdp) }
        // The signalling state picks the kind: the callee, holding a pending reoffer, gets an
        // answer, and the caller gets an offer.
        if (pc.signalingState() == PeerConnection.SignalingState.HAVE_REMOTE_OFFER) pc.createAnswer(observer, constraints)
        else pc.createOffer(observer, constraints)
    }

/** Sends the local description as [type], after waiting up to [waitMs] for ICE gathering. */
internal suspend fun sendLocalDescription(
    media: CallMedia, ended: MutableState<Boolean>, callType: String, myName: String, myAvatar: String,
    myId: Int, peerId: Int, callId: String, type: String, waitMs: Long,
) {
    // Polls every 50 ms until gathering is COMPLETE or waitMs has passed. With 1500 ms that is
    // about 30 checks, after which the candidates found so far go out. A null pc waits the full
    // time.
    val start = System.currentTimeMillis()
    while (media.pc?.iceGatheringState() != PeerConnection.IceGatheringState.COMPLETE &&
        System.currentTimeMillis() - start < waitMs) delay(50)
    val sdp = media.pc?.localDescription ?: return
    // The call may have ended during the wait, and then nothing is sent.
    if (ended.value) return
    sendSignal(myId, peerId, callId, type) {
        addProperty("sdp", sdp.description)
        addProperty("callType", callType)
        addProperty("fromName", myName)
        addProperty("fromAvatar", myAvatar)
    }
}

/** The caller renegotiates with an ICE restart (call-reoffer); the callee waits for it and answers. */
internal fun restartIce(
    incoming: Boolean, scope: CoroutineScope, ended: MutableState<Boolean>, restartJob: MutableState<Job?>,
    media: CallMedia, callType: String, myName: String, myAvatar: String, myId: Int, peerId: Int, callId: String,
) {
    // Only the caller's side restarts, and only once at a time: while the stored job is active,
    // further calls do nothing.
    if (incoming || ended.value || restartJob.value?.isActive == true) return
    restartJob.value = scope.launch {
        val pc = media.pc ?: return@launch
        // A failed offer or a failed setLocal ends the job quietly, with no retry.
        val offer = createSdp(pc, iceRestart = true) ?: return@launch
        if (setLocal(pc, offer)) {
            sendLocalDescription(media, ended, callType, myName, myAvatar, myId, peerId, callId, "call-reoffer", 1500L)
        }
    }
}

/**
 * Ends the call once: shows [text], tells the peer unless it ended the call, frees the media, stops
 * the service, and the caller records the call (log and chat message) before [onEnd].
 */
internal fun finishWith(
    scope: CoroutineScope, ended: MutableState<Boolean>, statusText: MutableState<String>,
    callFinalStatus: MutableState<String>, myCallId: String, media: CallMedia, eglBase: EglBase,
    context: Context, onEnd: () -> Unit, myId: Int, peerId: Int, callStartTime: MutableState<Long?>,
    incoming: Boolean, callType: String, text: String, finalStatus: String? = null, sendEnd: Boolean = true,
) {
    // Teardown runs once, and repeated calls return here.
    if (ended.value) return
    ended.value = true
    MainApp.endedCallIds.add(myCallId)
    statusText.value = text
    finalStatus?.let { callFinalStatus.value = it }
    // A failed send is ignored, so the media is still released and the service still stopped.
    if (sendEnd) try { sendSignal(myId, peerId, myCallId, "call-end") } catch (_: Exception) {}
    media.release(eglBase)
    CallService.stop(context)
    // Whole seconds since callStartTime, or 0 if the call never started; for example, a start 65
    // 400 ms ago gives 65.
    val duration = callStartTime.value?.let { ((System.currentTimeMillis() - it) / 1000).toInt() } ?: 0
    val status = callFinalStatus.value
    // Thanks to join, on the caller's side onEnd runs only after the log and message requests have
    // finished or failed.
    scope.launch {
        if (!incoming) {
            // The caller's side keeps the record, so a call is logged once.
            launch(Dispatchers.IO) {
                try {
                    ApiClient.api.logCall(peerId, callType, status, duration)
                    ApiClient.api.sendCallMsg(peerId, callType, status, duration)
                } catch (_: Exception) {}
            }.join()
        }
        onEnd()
    }
}
