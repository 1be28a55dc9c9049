package com.fennotro.app.ui.call

import com.fennotro.app.data.ws.WebSocketManager
import com.google.gson.JsonObject

/** Sends a call signal {type, from, to, callId, …} over the socket; the default block adds no field. */
internal fun sendSignal(from: Int, to: Int, callId: String, type: String, extra: JsonObject.() -> Unit = {}) {
    WebSocketManager.send(JsonObject().apply {
        addProperty("type", type)
        addProperty("from", from)
        addProperty("to", to)
        addProperty("callId", callId)
        extra()
    })
}
