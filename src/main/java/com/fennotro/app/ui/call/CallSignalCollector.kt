/*
 * Handles WebRTC signalling events from the peer for one call, choosing what to do by signal type
 * and updating shared Compose state and the CallMedia connection. Events are dropped once the call
 * has ended, or when they come from another user or carry a different call id. Remote descriptions
 * are applied in coroutines on launchScope, while finishWith closes the call with a status
 * message. The incoming flag splits the roles: the caller applies answers and re-answers, and the
 * callee applies re-offers and sends back a re-answer.
 */
package com.fennotro.app.ui.call

import android.content.Context
import androidx.compose.runtime.MutableState
import com.fennotro.app.MainApp
import com.fennotro.app.data.model.WsEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.SessionDescription

// Coleta sinais WebRTC do peer.
internal class CallSignalCollector(
    private val peerId: Int,
    private val myCallId: String,
    private val incoming: Boolean,
    private val media: CallMedia,
    private val launchScope: CoroutineScope,
    private val eglBase: EglBase,
    private val onEnd: () -> Unit,
    private val endedState: MutableState<Boolean>,
    private val peerAnsweredState: MutableState<Boolean>,
    private val statusTextState: MutableState<String>,
    private val scope: CoroutineScope,
    private val callFinalStatusState: MutableState<String>,
    private val context: Context,
    private val myId: Int,
    private val callStartTimeState: MutableState<Long?>,
    private val callType: String,
    private val myName: String,
    private val myAvatar: String,
    private val isRingingState: MutableState<Boolean>,
    private val everConnectedState: MutableState<Boolean>,
) : FlowCollector<WsEvent> {

    override suspend fun emit(event: WsEvent) {
        // Signals that arrive after teardown do nothing here.
        if (event !is WsEvent.CallSignal || isEnded(endedState)) return
            // A signal with no call id is still accepted, because the next check drops only a
            // non-null id that differs.
            if (event.from != peerId) return
            // Ignora sinais de outra chamada.
            if (event.callId != null && event.callId != myCallId) return
            when (event.type) {
                "call-answer" -> {
                    // Only the outgoing side, which sent the offer, applies an answer.
                    if (incoming) return
                    val sdp = event.sdp ?: return
                    // These state changes happen before the connection check, so they still take
                    // effect when pc is null and the answer is dropped.
                    setPeerAnswered(peerAnsweredState, true)
                    setStatusText(statusTextState, "Conectando…")
                    val pc = media.pc ?: return
                    launchScope.launch {
                        val res = setRemote(pc, SessionDescription(SessionDescription.Type.ANSWER, sdp))
                        // A failed answer ends the call with a connection-failure message, while
                        // success tells CallMedia the remote description is in place.
                        if (res) media.onRemoteDescriptionSet()
                        else finishWith(
                            scope, endedState, statusTextState, callFinalStatusState,
                            myCallId, media, eglBase, context, onEnd, myId, peerId,
                            callStartTimeState, incoming, callType,
                            "Falha ao conectar a chamada"
                        )
                    }
                }
                "call-ice" -> {
                    val c = event.candidate ?: return
                    media.addRemoteCandidate(
                        IceCandidate(
                            c.sdpMid,
                            c.sdpMLineIndex ?: 0,
                            c.candidate ?: ""
                        )
                    )
                }
                "call-end" -> {
                    // While still ringing, the call is torn down directly without finishWith, so
                    // neither a final status nor a service stop happens in this branch.
                    if (isRinging(isRingingState)) {
                        setEnded(endedState, true)
                        MainApp.endedCallIds.add(myCallId)
                        media.release(eglBase)
                        onEnd()
                    } else {
                        // A hang-up after the call connected reads as ended, and one before it
                        // connected reads as cancelled.
                        val reason = if (everConnected(everConnectedState)) "Chamada encerrada" else "Chamada cancelada"
                        finishWith(
                            scope, endedState, statusTextState, callFinalStatusState,
                            myCallId, media, eglBase, context, onEnd, myId, peerId,
                            callStartTimeState, incoming, callType,
                            reason, sendEnd = false
                        )
                    }
                }
                "call-reanswer" -> {
                    // This mirrors call-answer on the caller side, but a failure here leaves the
                    // call running.
                    if (incoming) return
                    val sdp = event.sdp ?: return
                    val pc = media.pc ?: return
                    launchScope.launch {
                        val res = setRemote(pc, SessionDescription(SessionDescription.Type.ANSWER, sdp))
                        if (res) media.onRemoteDescriptionSet()
                    }
                }
                "call-reoffer" -> {
                    if (!incoming) return
                    val sdp = event.sdp ?: return
                    val pc = media.pc ?: return
                    launchScope.launch {
                        // The description is marked pending before the offer is applied, and once
                        // the offer is set the callee creates an answer without an ICE restart.
                        media.markRemoteDescriptionPending()
                        val res = setRemote(pc, SessionDescription(SessionDescription.Type.OFFER, sdp))
                        if (!res) return@launch
                        media.onRemoteDescriptionSet()
                        val answer = createSdp(pc, iceRestart = false) ?: return@launch
                        if (setLocal(pc, answer)) {
                            // The answer goes back as call-reanswer, which the caller applies in
                            // its call-reanswer branch.
                            sendLocalDescription(
                                media, endedState, callType,
                                myName, myAvatar,
                                myId, peerId, myCallId, "call-reanswer", 1500L
                            )
                        }
                    }
                }
                "call-reject" -> {
                    // Rejected and busy both close with sendEnd false and differ only in message
                    // and final status, rejected versus missed.
                    finishWith(
                        scope, endedState, statusTextState, callFinalStatusState,
                        myCallId, media, eglBase, context, onEnd, myId, peerId,
                        callStartTimeState, incoming, callType,
                        "Chamada recusada", finalStatus = "rejected", sendEnd = false
                    )
                }
                "call-busy" -> {
                    finishWith(
                        scope, endedState, statusTextState, callFinalStatusState,
                        myCallId, media, eglBase, context, onEnd, myId, peerId,
                        callStartTimeState, incoming, callType,
                        "Ocupado em outra chamada", finalStatus = "missed", sendEnd = false
                    )
                }
            }
        }
}
