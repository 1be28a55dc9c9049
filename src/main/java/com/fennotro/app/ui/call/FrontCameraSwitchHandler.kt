/*
 * Stores in Compose state whether the camera is front-facing after a switch; switch errors are
 * ignored and leave that state unchanged.
 */
package com.fennotro.app.ui.call

import androidx.compose.runtime.MutableState
import org.webrtc.CameraVideoCapturer

// Callback de troca de camera (frente/re).
internal class FrontCameraSwitchHandler(
    private val frontCameraState: MutableState<Boolean>
) : CameraVideoCapturer.CameraSwitchHandler {
    override fun onCameraSwitchDone(isFront: Boolean) {
        setFrontCamera(frontCameraState, isFront)
    }
    override fun onCameraSwitchError(errorMessage: String) {}
}
