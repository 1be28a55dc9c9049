/*
 * Calls onConnectionChange directly with shared Compose states and a real CallMedia, then advances
 * the Robolectric main looper to check the watchdog's timing. Two cases are covered: a drop that
 * recovers after an ICE restart and reoffer keeps the call, while a drop that never recovers ends
 * it. setUp signs in one account, registers a peer whose frames the tests poll, and waits until
 * both are online. change launches the block returned for a state on a main-dispatcher scope and
 * idles the looper. pass moves looper time forward in 100 ms steps, with short real sleeps so
 * background threads can reply.
 */
package com.fennotro.app.ui.call

import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.fennotro.app.MainApp
import com.fennotro.app.ui.StubSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.PeerConnection
import org.webrtc.PeerConnection.PeerConnectionState
import java.time.Duration

/** The connection watchdog: ICE restarts at 2, 9 and 16 s after a drop, the call lost at 22 s. */
@RunWith(AndroidJUnit4::class)
class CallReconnectTest {
    private val app = ApplicationProvider.getApplicationContext<MainApp>()
    /**
     * The SupervisorJob keeps one failing block from cancelling the blocks launched by later
     * change calls.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private lateinit var me: StubSession.Account
    private lateinit var peer: StubSession.Peer
    private lateinit var media: CallMedia
    private val eglBase = EglBase.create()
    /**
     * onConnectionChange reads and writes these states. Every change call passes the same
     * instances, so each state carries over from one call to the next; the tests assert on ended
     * and status.
     */
    private val ended = mutableStateOf(false)
    private val watch = mutableStateOf<Job?>(null)
    private val connected = mutableStateOf(false)
    private val everConnected = mutableStateOf(false)
    private val answered = mutableStateOf(false)
    private val status = mutableStateOf("Chamando…")
    private val finalStatus = mutableStateOf("missed")
    private val startTime = mutableStateOf<Long?>(null)
    private val restartJob = mutableStateOf<Job?>(null)
    /**
     * Set by the callback passed to onConnectionChange when the call ends.
     */
    private var onEndCalled = false

    @Before fun setUp() {
        me = StubSession.signIn("Ana")
        peer = StubSession.Peer(StubSession.register("Bia"))
        media = CallMedia(app, eglBase, false)
        // Connects with no ICE servers and an observer that ignores local candidates. The reoffer
        // later comes from this connection.
        media.connect(emptyList(), object : PeerConnection.Observer { override fun onIceCandidate(candidate: IceCandidate) {} })
        // Waits up to 10 s until the server's chat reports both accounts online, before any
        // signalling is tested.
        waitFor(10_000) { StubSession.server.chat.online(me.id) && StubSession.server.chat.online(peer.account.id) }
    }

    @After fun tearDown() = peer.close()

    private fun change(state: PeerConnectionState) {
        // A fresh block is built on each call, but it reads the shared states, so a later change
        // sees what an earlier one left in watch and restartJob.
        val block = onConnectionChange(state, scope, ended, watch, connected, everConnected, answered, status, finalStatus,
            startTime, false, false, restartJob, media, "voice", "Ana", "", me.id, peer.account.id, "c-rc", eglBase, app) {
            onEndCalled = true
        }
        scope.launch { block() }
        // Idling runs the launched block and anything already due on the main looper.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Lets [ms] of main-thread time pass in small steps, giving other threads real time to answer. */
    private fun pass(ms: Long) {
        // For example, pass(2_500) makes 25 steps of 100 ms with about 50 ms of real sleep in
        // total. Any remainder below 100 ms is dropped.
        repeat((ms / 100).toInt()) { Thread.sleep(2); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
    }

    private fun waitFor(ms: Long, cond: () -> Boolean) {
        val until = System.currentTimeMillis() + ms
        // Polls every 20 ms until cond holds or the deadline passes, then asserts cond once more
        // so that a timeout fails the test.
        while (!cond() && System.currentTimeMillis() < until) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() }
        assertTrue(cond())
    }

    @Test fun dropRestartsIceAndRecoveryKeepsTheCall() {
        change(PeerConnectionState.CONNECTED)
        change(PeerConnectionState.DISCONNECTED)
        // The status changes on DISCONNECTED itself, before any restart has run.
        assertEquals("Reconectando…", status.value)
        pass(2_500)
        var reoffer: com.google.gson.JsonObject? = null
        // The reoffer is sought only after 2.5 s of looper time, past the first restart. reoffer
        // keeps the first frame found across polls.
        waitFor(5_000) { pass(100); reoffer = reoffer ?: peer.poll("call-reoffer"); reoffer != null }
        // The reoffer's SDP must include an ice-ufrag attribute.
        assertTrue(reoffer!!.get("sdp").asString.contains("a=ice-ufrag:"))
        change(PeerConnectionState.CONNECTED)
        // Another 25 s of looper time, past the 22 s limit, must not end a call that has connected
        // again.
        pass(25_000)
        assertFalse(ended.value)
        assertEquals("Conectado", status.value)
    }

    @Test fun connectionLostAfterThreeRestartsEndsTheCall() {
        change(PeerConnectionState.CONNECTED)
        change(PeerConnectionState.FAILED)
        // 21.5 s after FAILED the call is still alive. One more second crosses the limit and ends
        // it.
        pass(21_500)
        assertFalse(ended.value)
        pass(1_000)
        assertTrue(ended.value)
        assertEquals("Conexão perdida", status.value)
        waitFor(5_000) { onEndCalled }
        // Ending the call also sends a call-end frame to the peer.
        assertNotNull(peer.poll("call-end"))
    }
}
