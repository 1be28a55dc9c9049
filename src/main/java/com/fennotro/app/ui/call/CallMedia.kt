/*
 * Sets up and tears down the WebRTC objects for one call. The constructor initializes WebRTC,
 * creates a factory and a local audio track, and for video calls starts capturing from a camera
 * when one exists. `connect` builds the peer connection and adds the local tracks. Remote ICE
 * candidates are queued until `onRemoteDescriptionSet`, and `markRemoteDescriptionPending` turns
 * queueing back on. Every public method is synchronized on the instance, so queueing, flushing,
 * connecting and `release` never interleave.
 */
package com.fennotro.app.ui.call

import android.content.Context
import com.fennotro.app.data.api.IceServerConfig
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoTrack

// Objetos WebRTC da chamada: fábrica, conexão, faixas locais e câmera.
internal class CallMedia(context: Context, eglBase: EglBase, isVideo: Boolean) {
    /**
     * Made in init and disposed last in release, after every track and connection it produced.
     */
    private val factory: PeerConnectionFactory
    /**
     * Null until connect succeeds, and null again after release.
     */
    var pc: PeerConnection? = null
        private set
    private val audioTrack: AudioTrack
    /**
     * Stays null for voice calls or when the device reports no camera, so the call carries audio
     * only.
     */
    var videoTrack: VideoTrack? = null
        private set
    var capturer: CameraVideoCapturer? = null
        private set
    /**
     * Kept so release can dispose it after the capturer that writes into it.
     */
    private var textureHelper: SurfaceTextureHelper? = null
    // Candidates that arrive before the remote description is set wait here.
    private val pendingCandidates = ArrayList<IceCandidate>()
    /**
     * Decides whether addRemoteCandidate applies a candidate at once or queues it; starts false.
     */
    private var remoteSet = false
    /**
     * Set once by release; connect checks it so no connection is built on disposed objects.
     */
    private var released = false

    init {
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(context).createInitializationOptions())
        factory = PeerConnectionFactory.builder().createPeerConnectionFactory()
        audioTrack = factory.createAudioTrack("audio0", factory.createAudioSource(MediaConstraints()))
        if (isVideo) {
            val cams = Camera2Enumerator(context)
            // Takes the first front-facing camera, else the first camera of any kind; null when
            // there are none.
            val name = cams.deviceNames.firstOrNull { cams.isFrontFacing(it) } ?: cams.deviceNames.firstOrNull()
            if (name != null) {
                val source = factory.createVideoSource(false)
                // Capture frames go through this helper, which uses the shared EGL context, and
                // the capturer feeds them to the source's observer.
                val helper = SurfaceTextureHelper.create("CallCapture", eglBase.eglBaseContext)
                capturer = cams.createCapturer(name, null).also {
                    it.initialize(helper, context, source.capturerObserver)
                    // Requests 1280x720 at 30 frames per second.
                    it.startCapture(1280, 720, 30)
                }
                textureHelper = helper
                videoTrack = factory.createVideoTrack("video0", source)
            }
        }
    }

    /** Creates the peer connection with the server's ICE servers and adds the local tracks. */
    @Synchronized
    fun connect(iceServers: List<IceServerConfig>, observer: PeerConnection.Observer): PeerConnection? {
        if (released) return null
        // Entries whose resolved URL list is empty are dropped; a null username or credential
        // becomes an empty string.
        val servers = iceServers.filter { it.resolveUrls().isNotEmpty() }.map {
            PeerConnection.IceServer.builder(it.resolveUrls())
                .setUsername(it.username.orEmpty()).setPassword(it.credential.orEmpty()).createIceServer()
        }
        // A failed creation returns null before pc is assigned, and the caller treats null as a
        // failed start.
        val conn = factory.createPeerConnection(PeerConnection.RTCConfiguration(servers), observer) ?: return null
        // Both tracks carry the stream id "call", so the remote side receives them as one stream.
        conn.addTrack(audioTrack, listOf("call"))
        videoTrack?.let { conn.addTrack(it, listOf("call")) }
        pc = conn
        return conn
    }

    @Synchronized
    fun addRemoteCandidate(candidate: IceCandidate) {
        // Once remoteSet is true and pc is still null, the candidate is dropped by the safe call.
        if (remoteSet) pc?.addIceCandidate(candidate) else pendingCandidates += candidate
    }

    @Synchronized
    fun markRemoteDescriptionPending() { remoteSet = false }

    @Synchronized
    fun onRemoteDescriptionSet() {
        remoteSet = true
        // Applies queued candidates in arrival order, then clears the queue so none is applied
        // twice.
        pendingCandidates.forEach { pc?.addIceCandidate(it) }
        pendingCandidates.clear()
    }

    /** Frees everything once; later calls do nothing. */
    @Synchronized
    fun release(eglBase: EglBase) {
        if (released) return
        released = true
        // A failing stopCapture is ignored so the rest of the teardown still runs. The order is
        // capturer, helper, connection, tracks, factory, then the EGL base.
        try { capturer?.stopCapture() } catch (_: Exception) {}
        capturer?.dispose()
        textureHelper?.dispose()
        pc?.dispose()
        pc = null
        videoTrack?.dispose()
        audioTrack.dispose()
        factory.dispose()
        // The EGL base passed in is released here, so the caller must not use it afterwards.
        eglBase.release()
    }
}
