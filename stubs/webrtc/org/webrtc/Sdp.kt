/*
 * Stand-in for WebRTC's native media engine (stream-webrtc-android), which can't load on this JVM.
 * Session descriptions, ICE candidates, SDP callbacks and constraints, as the call code uses them.
 */
package org.webrtc

class SessionDescription(@JvmField val type: Type, @JvmField val description: String) {
    /**
     * This enum has no ROLLBACK type, unlike current WebRTC.
     */
    enum class Type { OFFER, PRANSWER, ANSWER }
}

class IceCandidate(@JvmField val sdpMid: String?, @JvmField val sdpMLineIndex: Int, @JvmField val sdp: String)

interface SdpObserver {
    fun onCreateSuccess(sdp: SessionDescription)
    fun onSetSuccess()
    fun onCreateFailure(error: String)
    fun onSetFailure(error: String)
}

class MediaConstraints {
    class KeyValuePair(val key: String, val value: String)
    @JvmField val mandatory: MutableList<KeyValuePair> = ArrayList()
}
