/*
 * Stand-in for WebRTC's native media engine (stream-webrtc-android), which can't load on this JVM.
 * It writes its own SDP offers and answers (one m-line per track, fresh ICE credentials on an ICE
 * restart), runs the offer/answer signalling states, gathers one host candidate per m-line, and
 * adds them to its local description, and reports the connection as connected once both
 * descriptions are set and a candidate of the peer's current ICE credentials has arrived, trickled
 * or inside the peer's description. Observer and SDP callbacks run on its own thread.
 */
package org.webrtc

import java.security.SecureRandom
import java.util.concurrent.Executors

class PeerConnection internal constructor(
    @Suppress("UNUSED_PARAMETER") config: RTCConfiguration,
    private val observer: Observer,
) {
    enum class PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }
    enum class IceGatheringState { NEW, GATHERING, COMPLETE }
    enum class SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    interface Observer {
        fun onIceCandidate(candidate: IceCandidate)
        fun onConnectionChange(newState: PeerConnectionState) {}
        fun onTrack(transceiver: RtpTransceiver) {}
    }

    class IceServer private constructor(val urls: List<String>, val username: String, val password: String) {
        class Builder internal constructor(private val urls: List<String>) {
            private var username = ""
            private var password = ""
            fun setUsername(u: String) = apply { username = u }
            fun setPassword(p: String) = apply { password = p }
            fun createIceServer() = IceServer(urls, username, password)
        }
        companion object { @JvmStatic fun builder(urls: List<String>) = Builder(urls) }
    }

    class RTCConfiguration(@JvmField val iceServers: List<IceServer>)

    private val thread = Executors.newSingleThreadExecutor { Thread(it, "webrtc-signaling").apply { isDaemon = true } }
    private val random = SecureRandom()
    private val sessionId = random.nextLong() and Long.MAX_VALUE
    private var version = 1
    private val tracks = ArrayList<MediaStreamTrack>()
    private var ufrag = token(4)
    private var pwd = token(22)
    private var remoteUfrag: String? = null
    private var remoteCandidates = 0
    private var signaling = SignalingState.STABLE
    private var gathering = IceGatheringState.NEW
    private var state = PeerConnectionState.NEW
    private val remoteTracks = HashSet<String>()

    @Volatile var localDescription: SessionDescription? = null; private set
    @Volatile var remoteDescription: SessionDescription? = null; private set

    fun signalingState() = signaling
    fun iceGatheringState() = gathering
    fun connectionState() = state

    fun addTrack(track: MediaStreamTrack, @Suppress("UNUSED_PARAMETER") streamIds: List<String>) { synchronized(this) { tracks += track } }

    fun createOffer(obs: SdpObserver, constraints: MediaConstraints) = post {
        if (constraints.mandatory.any { it.key == "IceRestart" && it.value == "true" }) { ufrag = token(4); pwd = token(22) }
        obs.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, write(tracks.map { it.kind() }, "actpass")))
    }

    fun createAnswer(obs: SdpObserver, @Suppress("UNUSED_PARAMETER") constraints: MediaConstraints) = post {
        val offer = remoteDescription
        if (signaling != SignalingState.HAVE_REMOTE_OFFER || offer == null) obs.onCreateFailure("CreateAnswer called without a remote offer")
        else obs.onCreateSuccess(SessionDescription(SessionDescription.Type.ANSWER, write(kinds(offer.description), "active")))
    }

    fun setLocalDescription(obs: SdpObserver, sdp: SessionDescription) = post {
        val next = when {
            sdp.type == SessionDescription.Type.OFFER && signaling in setOf(SignalingState.STABLE, SignalingState.HAVE_LOCAL_OFFER) -> SignalingState.HAVE_LOCAL_OFFER
            sdp.type == SessionDescription.Type.ANSWER && signaling == SignalingState.HAVE_REMOTE_OFFER -> SignalingState.STABLE
            else -> null
        }
        val frag = attr(sdp.description, "ice-ufrag")
        if (next == null || frag == null) return@post obs.onSetFailure("Failed to set local ${sdp.type} in state $signaling")
        signaling = next; localDescription = sdp; version++
        obs.onSetSuccess()
        gathering = IceGatheringState.GATHERING
        val gathered = kinds(sdp.description).indices.map { i ->
            IceCandidate("$i", i, "candidate:${i + 1} 1 udp 2122260223 127.0.0.1 ${40000 + random.nextInt(20000)} typ host ufrag $frag")
        }
        gathered.forEach { observer.onIceCandidate(it) }
        localDescription = SessionDescription(sdp.type, sdp.description + gathered.joinToString("") { "a=${it.sdp}\r\n" })
        gathering = IceGatheringState.COMPLETE
        checkConnected()
    }

    fun setRemoteDescription(obs: SdpObserver, sdp: SessionDescription) = post {
        val next = when {
            sdp.type == SessionDescription.Type.OFFER && signaling in setOf(SignalingState.STABLE, SignalingState.HAVE_REMOTE_OFFER) -> SignalingState.HAVE_REMOTE_OFFER
            sdp.type == SessionDescription.Type.ANSWER && signaling == SignalingState.HAVE_LOCAL_OFFER -> SignalingState.STABLE
            else -> null
        }
        val frag = attr(sdp.description, "ice-ufrag")
        if (!sdp.description.startsWith("v=0") || frag == null || kinds(sdp.description).isEmpty())
            return@post obs.onSetFailure("Failed to parse SessionDescription")
        if (next == null) return@post obs.onSetFailure("Failed to set remote ${sdp.type} in state $signaling")
        if (frag != remoteUfrag) {
            // An ICE restart by the peer: the answerer takes fresh credentials as well.
            if (sdp.type == SessionDescription.Type.OFFER && remoteUfrag != null) { ufrag = token(4); pwd = token(22) }
            remoteUfrag = frag; remoteCandidates = 0
        }
        remoteCandidates += Regex("^a=candidate:.* ufrag $frag\\b", RegexOption.MULTILINE).findAll(sdp.description).count()
        signaling = next; remoteDescription = sdp
        obs.onSetSuccess()
        kinds(sdp.description).forEachIndexed { i, kind ->
            if (remoteTracks.add("$kind$i")) {
                val track = if (kind == "video") VideoTrack("remote-video$i") else AudioTrack("remote-audio$i")
                observer.onTrack(RtpTransceiver(RtpReceiver(track)))
            }
        }
        checkConnected()
    }

    fun addIceCandidate(candidate: IceCandidate): Boolean {
        val remote = remoteUfrag ?: return false
        val frag = Regex("ufrag (\\S+)").find(candidate.sdp)?.groupValues?.get(1)
        if (!candidate.sdp.startsWith("candidate:") || (frag != null && frag != remote)) return false
        post { remoteCandidates++; checkConnected() }
        return true
    }

    fun dispose() {
        post { state = PeerConnectionState.CLOSED; signaling = SignalingState.CLOSED }
        thread.shutdown()
    }

    private fun checkConnected() {
        val ready = signaling == SignalingState.STABLE && localDescription != null && remoteDescription != null &&
            gathering == IceGatheringState.COMPLETE && remoteCandidates > 0
        if (!ready || state == PeerConnectionState.CONNECTED) return
        state = PeerConnectionState.CONNECTING
        observer.onConnectionChange(state)
        state = PeerConnectionState.CONNECTED
        observer.onConnectionChange(state)
    }

    private fun post(block: () -> Unit) {
        if (!thread.isShutdown) thread.execute { synchronized(this) { if (state != PeerConnectionState.CLOSED) block() } }
    }

    private fun write(kinds: List<String>, setup: String) = buildString {
        append("v=0\r\no=- $sessionId $version IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n")
        append("a=group:BUNDLE ${kinds.indices.joinToString(" ")}\r\n")
        kinds.forEachIndexed { i, kind ->
            append("m=$kind 9 UDP/TLS/RTP/SAVPF ${if (kind == "video") 96 else 111}\r\nc=IN IP4 0.0.0.0\r\n")
            append("a=mid:$i\r\na=ice-ufrag:$ufrag\r\na=ice-pwd:$pwd\r\na=setup:$setup\r\na=sendrecv\r\n")
        }
    }

    private fun kinds(sdp: String) = Regex("^m=(\\w+) ", RegexOption.MULTILINE).findAll(sdp).map { it.groupValues[1] }.toList()
    private fun attr(sdp: String, name: String) = Regex("^a=$name:(\\S+)", RegexOption.MULTILINE).find(sdp)?.groupValues?.get(1)
    private fun token(n: Int) = (1..n).map { "abcdefghijklmnopqrstuvwxyz0123456789"[random.nextInt(36)] }.joinToString("")
}
