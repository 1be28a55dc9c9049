/*
 * Stand-in for WebRTC's native media engine (stream-webrtc-android), which can't load on this JVM.
 * The factory, sources and tracks are plain objects: no audio or video is captured or played.
 */
package org.webrtc

import android.content.Context

open class MediaStreamTrack(private val id: String, private val kind: String) {
    private var enabled = true
    private var disposed = false
    fun id() = id
    fun kind() = kind
    fun enabled() = enabled
    /**
     * Always returns true and only records the flag, since no native track sits behind it.
     */
    fun setEnabled(on: Boolean): Boolean { enabled = on; return true }
    fun dispose() { check(!disposed) { "track disposed twice" }; disposed = true }
}

class AudioTrack(id: String) : MediaStreamTrack(id, "audio")

class VideoTrack(id: String) : MediaStreamTrack(id, "video") {
    private val sinks = LinkedHashSet<VideoSink>()
    /**
     * Sinks are only stored; no frames ever reach them.
     */
    fun addSink(sink: VideoSink) { sinks += sink }
    fun removeSink(sink: VideoSink) { sinks -= sink }
}

class AudioSource
class VideoSource { val capturerObserver: CapturerObserver = object : CapturerObserver {} }

class RtpReceiver(private val track: MediaStreamTrack) { fun track(): MediaStreamTrack = track }
class RtpTransceiver(val receiver: RtpReceiver)

class PeerConnectionFactory private constructor() {
    private var disposed = false

    class InitializationOptions private constructor() {
        class Builder { fun createInitializationOptions() = InitializationOptions() }
        companion object { @JvmStatic fun builder(@Suppress("UNUSED_PARAMETER") context: Context) = Builder() }
    }

    class Builder { fun createPeerConnectionFactory() = PeerConnectionFactory() }

    fun createPeerConnection(config: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection? =
        if (disposed) null else PeerConnection(config, observer)

    fun createAudioSource(@Suppress("UNUSED_PARAMETER") constraints: MediaConstraints) = AudioSource()
    fun createAudioTrack(id: String, @Suppress("UNUSED_PARAMETER") source: AudioSource) = AudioTrack(id)
    fun createVideoSource(@Suppress("UNUSED_PARAMETER") isScreencast: Boolean) = VideoSource()
    fun createVideoTrack(id: String, @Suppress("UNUSED_PARAMETER") source: VideoSource) = VideoTrack(id)
    fun dispose() { disposed = true }

    companion object {
        /**
         * Does nothing, whereas WebRTC loads and starts its native library here.
         */
        @JvmStatic fun initialize(@Suppress("UNUSED_PARAMETER") options: InitializationOptions) {}
        @JvmStatic fun builder() = Builder()
    }
}
