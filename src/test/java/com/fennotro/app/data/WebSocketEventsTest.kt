/*
 * Runs WebSocketManager against a MockWebServer peer. The peer upgrades /ws/inbox to a socket that
 * pushes scripted frames, the test collects WebSocketManager.events into a queue, and it checks
 * both the parsed events and the frames the manager sends back. The server address goes in through
 * a system property and the token through the session store, both before connect. Teardown
 * disconnects, shuts down the server and clears the property, so one test's socket and address do
 * not carry over into the next.
 */
package com.fennotro.app.data

import androidx.test.core.app.ApplicationProvider
import com.fennotro.app.MainApp
import com.fennotro.app.data.model.WsEvent
import com.fennotro.app.data.ws.WebSocketManager
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Frames from a socket peer reach WebSocketManager.events as typed WsEvents. */
@RunWith(RobolectricTestRunner::class)
class WebSocketEventsTest {
    private val server = MockWebServer()
    /**
     * Frames the app sends to the peer. The server's listener thread adds them, and the test reads
     * them with a timeout.
     */
    private val sent = LinkedBlockingQueue<String>()

    @After
    fun tearDown() {
        // Disconnects the manager before the server is shut down, so its socket closes first.
        WebSocketManager.disconnect()
        server.shutdown()
        System.clearProperty("fennotro.server")
    }

    /** The app's socket opened on a peer that sends [frames]; the first [count] events it emits. */
    private fun receive(frames: List<String>, count: Int): List<WsEvent> {
        val socket = object : WebSocketListener() {
            // The peer sends every scripted frame as soon as the upgrade completes, so the frames
            // arrive right after the app's connection opens.
            override fun onOpen(webSocket: WebSocket, response: Response) { frames.forEach { webSocket.send(it) } }
            override fun onMessage(webSocket: WebSocket, text: String) { sent.add(text) }
            // Answers a close from the app with the same code, so the socket finishes closing when
            // the manager disconnects.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(code, null) }
        }
        // Only /ws/inbox gets the socket upgrade. Any other path is answered with a plain ok JSON
        // body.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                if (request.path == "/ws/inbox") MockResponse().withWebSocketUpgrade(socket)
                else MockResponse().setBody("""{"ok":true}""")
        }
        server.start()
        System.setProperty("fennotro.server", server.url("/").toString())
        // The upgrade request must carry this token in its cookie, as the first test checks.
        ApplicationProvider.getApplicationContext<MainApp>().sessionStore.saveToken("tok")

        val got = LinkedBlockingQueue<WsEvent>()
        // Collection starts on an IO scope, and the short sleep lets the collector start before
        // connect is called.
        val scope = CoroutineScope(Dispatchers.IO)
        scope.launch { WebSocketManager.events.collect { got.add(it) } }
        Thread.sleep(200)
        WebSocketManager.connect()
        // Each poll waits up to five seconds. mapNotNull drops a missed event, so a short list
        // fails the assertions instead of hanging. The scope is cancelled once the events are
        // taken.
        return (1..count).mapNotNull { got.poll(5, TimeUnit.SECONDS) }.also { scope.cancel() }
    }

    @Test
    fun framesAreParsedIntoEventsAndSignalsGoOut() {
        val frames = listOf(
            """{"type":"dm","message":{"id":5,"from":2,"to":1,"content":"oi","createdAt":"2026-01-01 10:00:00"}}""",
            """{"type":"typing","from":2,"display_name":"Bia"}""",
            """{"type":"read","by":2}""",
            """{"type":"msg-edit","id":5,"content":"olá"}""",
            """{"type":"msg-delete","id":5}""",
            """{"type":"group-read","group_id":9,"by":2}""",
            """{"type":"unknown"}""",
            """{"type":"call-offer","from":2,"to":1,"callType":"video","sdp":"v=0","callId":" "}""",
        )
        // Eight frames must give eight events: Connected plus seven typed events. The frame of
        // unknown type yields none, otherwise the call signal would fall past the count and
        // single() would fail.
        val events = receive(frames, 8)

        assertTrue(WsEvent.Connected in events)
        val dm = events.filterIsInstance<WsEvent.ChatMsg>().single()
        assertEquals(2, dm.from)
        assertEquals("oi", dm.message.content)
        assertTrue(events.containsAll(listOf(WsEvent.Typing(2, "Bia"), WsEvent.Read(2), WsEvent.MsgEdit(5, "olá"),
            WsEvent.MsgDelete(5), WsEvent.GroupRead(9, 2))))
        val call = events.filterIsInstance<WsEvent.CallSignal>().single()
        assertEquals("call-offer", call.type)
        assertEquals("video", call.callType)
        assertEquals("a blank call id is dropped", null, call.callId)
        // Reads recorded requests until the upgrade appears. The sequence ends at the first null
        // after a one-second wait, so first throws if no request matched.
        val upgrade = generateSequence { server.takeRequest(1, TimeUnit.SECONDS) }.first { it.path == "/ws/inbox" }
        assertTrue(upgrade.getHeader("Cookie")!!.contains("sid=tok"))

        // The two typing signals must go out in call order, each as one JSON frame with the peer
        // id in "to".
        WebSocketManager.sendTyping(2)
        WebSocketManager.sendStopTyping(2)
        assertEquals("""{"type":"typing","to":2}""", sent.poll(5, TimeUnit.SECONDS))
        assertEquals("""{"type":"stop_typing","to":2}""", sent.poll(5, TimeUnit.SECONDS))
    }

    @Test
    fun aCallFromAnUnnamedCallerArrivesWithItsCandidatesInOrder() {
        // The caller name and avatar come as explicit JSON nulls. The expected CallSignal is built
        // from only the type, the two ids, callType and sdp.
        val offer = """{"type":"call-offer","from":2,"to":1,"fromName":null,"fromAvatar":null,"callType":"audio","sdp":"v=0"}"""
        // A burst of 300 ICE frames checks that no candidate is lost or reordered on the way to
        // events.
        val ice = (0 until 300).map { """{"type":"call-ice","from":2,"to":1,"candidate":{"candidate":"c$it","sdpMid":"0","sdpMLineIndex":0}}""" }
        // ice.size + 2 counts the Connected event and the offer ahead of the candidates.
        val events = receive(listOf(offer) + ice, ice.size + 2)

        assertEquals(WsEvent.Connected, events.first())
        assertEquals(WsEvent.CallSignal("call-offer", 2, 1, callType = "audio", sdp = "v=0"), events[1])
        assertEquals(ice.indices.map { "c$it" }, events.drop(2).map { (it as WsEvent.CallSignal).candidate?.candidate })
    }
}
