/*
 * Stand-in for WebRTC's native media engine (stream-webrtc-android), which can't load on this JVM.
 * Cameras are the ones Android's CameraManager lists; capture and rendering draw nothing.
 */
package org.webrtc

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.util.AttributeSet
import android.view.SurfaceView

interface VideoSink
interface CapturerObserver

class SurfaceTextureHelper private constructor() {
    fun dispose() {}
    companion object {
        /**
         * Starts no thread, unlike WebRTC's helper.
         */
        @JvmStatic fun create(@Suppress("UNUSED_PARAMETER") threadName: String, @Suppress("UNUSED_PARAMETER") shared: EglBase.Context?) = SurfaceTextureHelper()
    }
}

class SurfaceViewRenderer @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : SurfaceView(context, attrs), VideoSink {
    fun init(@Suppress("UNUSED_PARAMETER") shared: EglBase.Context?, @Suppress("UNUSED_PARAMETER") events: Any?) {}
    /**
     * Flips the whole view with scaleX, whereas WebRTC's renderer mirrors the drawn frames and
     * leaves the view untouched.
     */
    fun setMirror(mirror: Boolean) { scaleX = if (mirror) -1f else 1f }
    fun release() {}
}

interface CameraVideoCapturer {
    interface CameraEventsHandler
    interface CameraSwitchHandler {
        fun onCameraSwitchDone(isFrontCamera: Boolean)
        fun onCameraSwitchError(errorDescription: String)
    }
    fun initialize(helper: SurfaceTextureHelper, context: Context, observer: CapturerObserver)
    fun startCapture(width: Int, height: Int, framerate: Int)
    fun stopCapture()
    fun dispose()
    fun switchCamera(handler: CameraSwitchHandler?)
}

class Camera2Enumerator(context: Context) {
    private val manager = context.getSystemService(CameraManager::class.java)

    val deviceNames: Array<String> get() = manager?.cameraIdList ?: emptyArray()

    fun isFrontFacing(name: String): Boolean =
        manager?.getCameraCharacteristics(name)?.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT

    fun createCapturer(name: String, @Suppress("UNUSED_PARAMETER") events: CameraVideoCapturer.CameraEventsHandler?): CameraVideoCapturer =
        object : CameraVideoCapturer {
            private var current = name
            private var capturing = false
            override fun initialize(helper: SurfaceTextureHelper, context: Context, observer: CapturerObserver) {}
            // No camera is opened and no frames reach the observer; only the flag that
            // switchCamera checks is set.
            override fun startCapture(width: Int, height: Int, framerate: Int) { capturing = true }
            override fun stopCapture() { capturing = false }
            override fun dispose() { capturing = false }
            override fun switchCamera(handler: CameraVideoCapturer.CameraSwitchHandler?) {
                val names = deviceNames
                val next = names.getOrNull((names.indexOf(current) + 1) % names.size.coerceAtLeast(1))
                when {
                    !capturing -> handler?.onCameraSwitchError("Camera is not capturing")
                    next == null || next == current -> handler?.onCameraSwitchError("No camera to switch to")
                    else -> { current = next; handler?.onCameraSwitchDone(isFrontFacing(next)) }
                }
            }
        }
}
