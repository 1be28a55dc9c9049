/*
 * Renders CallScreen while a StubSession peer plays the other client: the peer reads the
 * signalling frames the screen sends and answers with frames built by signal. setUp grants
 * microphone and camera, signs in Ana, registers Bia as the peer, and waits until both are online.
 * show composes the screen as caller or callee, and frame waits for the next frame of a given
 * type. Outcomes are checked through on-screen text, content descriptions, and the status of the
 * first entry in Ana's call history. PEER_SDP and signal are internal, so other tests in the
 * module can use them.
 */
package com.fennotro.app.ui.call

import android.Manifest
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.fennotro.app.MainApp
import com.fennotro.app.MainThreadTestDispatcher
import com.fennotro.app.ui.StubSession
import com.google.gson.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics

/** A peer's session description, as another client would send it. */
internal const val PEER_SDP = "v=0\r\no=- 7 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n" +
    "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\nc=IN IP4 0.0.0.0\r\na=mid:0\r\na=ice-ufrag:peer\r\n" +
    "a=ice-pwd:peerpassword0123456789\r\na=setup:actpass\r\na=sendrecv\r\n" +
    "a=candidate:1 1 udp 2122260223 127.0.0.1 50000 typ host ufrag peer\r\n"

/**
 * Builds a signalling frame with its type, recipient and call id. The sdp field is added only when
 * one is given.
 */
internal fun signal(type: String, to: Int, callId: String, sdp: String? = null) = JsonObject().apply {
    addProperty("type", type); addProperty("to", to); addProperty("callId", callId)
    sdp?.let { addProperty("sdp", it) }
}

@RunWith(AndroidJUnit4::class)
class CallScreenTest {
    @get:Rule val rule = createComposeRule(MainThreadTestDispatcher())

    private lateinit var me: StubSession.Account
    private lateinit var peer: StubSession.Peer
    private var ended = false

    @Before fun setUp() {
        val app = ApplicationProvider.getApplicationContext<MainApp>()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        me = StubSession.signIn("Ana")
        peer = StubSession.Peer(StubSession.register("Bia"))
        // Waits up to 10 s for the chat server to report both accounts online before the screen
        // can signal.
        rule.waitUntil(10_000) { StubSession.server.chat.online(me.id) && StubSession.server.chat.online(peer.account.id) }
    }

    @After fun tearDown() = peer.close()

    /**
     * The defaults place an outgoing voice call with no remote SDP and no call id. The trailing
     * lambda sets ended.
     */
    private fun show(callType: String = "voice", incoming: Boolean = false, sdp: String? = null, callId: String? = null) =
        rule.setContent {
            CallScreen(peer.account.id, callType, incoming, sdp, "Bia", null, me.id, "Ana", "", callId) { ended = true }
        }

    private fun frame(type: String): JsonObject {
        var f: JsonObject? = null
        // poll is retried for up to 10 s, and f keeps the frame once one arrives.
        rule.waitUntil(10_000) { f = peer.poll(type); f != null }
        return f!!
    }

    private fun waitForText(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodes(androidx.compose.ui.test.hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Reads Ana's call history from the profile API and takes the first entry's status, which the
     * tests compare with the call just made.
     */
    private fun lastCallStatus() =
        StubSession.get("api/profile/calls", me.token).getAsJsonArray("calls")[0].asJsonObject.get("status").asString

    @Test fun placedCallSendsOfferConnectsOnAnswerAndHangUpRecordsIt() {
        show()
        val offer = frame("call-offer")
        // The offer must describe audio and carry the call type and the caller's name.
        assertTrue(offer.get("sdp").asString.contains("m=audio"))
        assertEquals("voice", offer.get("callType").asString)
        assertEquals("Ana", offer.get("fromName").asString)
        // Answering with PEER_SDP under the offer's own call id is what moves the screen to
        // "Conectado".
        peer.send(signal("call-answer", me.id, offer.get("callId").asString, PEER_SDP))
        waitForText("Conectado")
        rule.onNodeWithContentDescription("Desligar").performClick()
        frame("call-end")
        rule.waitUntil(10_000) { ended }
        // A call that was answered and then hung up is recorded as answered.
        assertEquals("answered", lastCallStatus())
    }

    @Test fun incomingCallAnsweredSendsAnswerAndConnects() {
        // An incoming call, with PEER_SDP as the remote offer and a fixed call id that the answer
        // must echo.
        show(incoming = true, sdp = PEER_SDP, callId = "c-in-1")
        rule.onNodeWithContentDescription("Atender").performClick()
        val answer = frame("call-answer")
        assertEquals("c-in-1", answer.get("callId").asString)
        // The answer's SDP must include at least one candidate line.
        assertTrue(answer.get("sdp").asString.contains("a=candidate:"))
        waitForText("Conectado")
    }

    @Test fun incomingCallRejectedTellsTheCaller() {
        show(incoming = true, sdp = PEER_SDP, callId = "c-in-2")
        rule.onNodeWithContentDescription("Recusar").performClick()
        val reject = frame("call-reject")
        // The reject frame must name Ana as its sender.
        assertEquals(me.id, reject.get("from").asInt)
        rule.waitUntil(10_000) { ended }
    }

    @Test fun busyPeerEndsThePlacedCallAsMissed() {
        show()
        val offer = frame("call-offer")
        // call-busy under the offer's id must show the busy notice, end the screen, and record the
        // call as missed.
        peer.send(signal("call-busy", me.id, offer.get("callId").asString))
        waitForText("Ocupado em outra chamada")
        rule.waitUntil(10_000) { ended }
        assertEquals("missed", lastCallStatus())
    }

    @Test fun videoCallSwitchesToTheBackCamera() {
        val cm = ApplicationProvider.getApplicationContext<MainApp>().getSystemService(CameraManager::class.java)
        // Registers camera "0" as front-facing and camera "1" as back-facing with the shadow
        // CameraManager, so there is a back lens to switch to.
        listOf("0" to CameraCharacteristics.LENS_FACING_FRONT, "1" to CameraCharacteristics.LENS_FACING_BACK).forEach { (id, facing) ->
            val c = ShadowCameraCharacteristics.newCameraCharacteristics()
            shadowOf(c).set(CameraCharacteristics.LENS_FACING, facing)
            shadowOf(cm).addCamera(id, c)
        }
        show(callType = "video")
        rule.onNodeWithContentDescription("Usar câmera traseira").performClick()
        // After the switch, the same button must offer the front camera instead.
        rule.waitUntil(10_000) {
            rule.onAllNodes(androidx.compose.ui.test.hasContentDescription("Usar câmera frontal")).fetchSemanticsNodes().isNotEmpty()
        }
    }
}
