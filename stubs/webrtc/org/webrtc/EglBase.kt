/*
 * Stand-in for WebRTC's native media engine (stream-webrtc-android), which can't load on this JVM.
 * The EGL context holder: there is no GPU context here, only its lifetime.
 */
package org.webrtc

interface EglBase {
    interface Context

    val eglBaseContext: Context
    fun release()

    companion object {
        @JvmStatic fun create(): EglBase = object : EglBase {
            private var released = false
            override val eglBaseContext: Context = object : Context {}
            override fun release() { check(!released) { "EglBase released twice" }; released = true }
        }
    }
}
