package com.fennotro.app.ui.call

import com.google.gson.JsonObject

import org.webrtc.IceCandidate

// Candidato ICE: manda pro peer remoto
internal fun iceCandidateSignal(candidate: IceCandidate): JsonObject.() -> Unit = {
    val candidateObj = JsonObject()
    candidateObj.addProperty("candidate", candidate.sdp)
    candidateObj.addProperty("sdpMid", candidate.sdpMid)
    candidateObj.addProperty("sdpMLineIndex", candidate.sdpMLineIndex)
    add("candidate", candidateObj)
}
