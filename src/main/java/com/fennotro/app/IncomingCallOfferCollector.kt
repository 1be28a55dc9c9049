/*
 * Turns an incoming call offer from the WebSocket event flow into a call screen. Only CallSignal
 * events of type call-offer get through, and only while a user is signed in. Offers whose callId
 * is in MainApp.endedCallIds are dropped. If a call screen is already showing, the offer is
 * answered with call-busy or ignored; otherwise screenState switches to an incoming Screen.Call
 * built from the signal and the user's profile.
 */
package com.fennotro.app

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import com.fennotro.app.data.model.User
import com.fennotro.app.data.model.WsEvent
import com.fennotro.app.data.ws.WebSocketManager
import kotlinx.coroutines.flow.FlowCollector

internal class IncomingCallOfferCollector(
    private val currentUserState: MutableState<User?>,
    private val screenState: MutableState<Screen>
) : FlowCollector<WsEvent> {
    override suspend fun emit(value: WsEvent) {
        if (value !is WsEvent.CallSignal) return
        val signal: WsEvent.CallSignal = value
        if (signal.type != "call-offer") return
        val me: User = currentUserState.value ?: return
        // Ignore offers for calls that have already ended
        val sigId = signal.callId
        if (sigId != null && MainApp.endedCallIds.contains(sigId)) return
        val current = screenState.value
        if (current is Screen.Call) {
            val sameConv = current.peerId == signal.from
            val sameCallId = sigId != null && current.callId != null && current.callId == sigId
            // Example: during a call with peer A and callId 5, an offer from A with callId 7 gets
            // call-busy, while an offer from A with no callId is silently ignored.
            if (!sameConv || (sigId != null && current.callId != null && !sameCallId)) {
                WebSocketManager.send(JsonObject().apply {
                    addProperty("type", "call-busy")
                    addProperty("from", me.id)
                    addProperty("to", signal.from)
                    sigId?.let { addProperty("callId", it) }
                })
            }
            return
        }
        screenState.value = Screen.Call(
            peerId = signal.from,
            callType = signal.callType ?: "voice",
            incoming = true,
            incomingSdp = signal.sdp,
            callerName = signal.fromName,
            callerAvatar = signal.fromAvatar,
            myName = me.display_name,
            myAvatar = me.avatar_url,
            callId = signal.callId
        )
    }
}
