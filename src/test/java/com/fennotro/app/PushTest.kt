/*
 * Drives FennotroMessagingService directly with hand-built RemoteMessage data maps and inspects
 * what reaches the NotificationManager through Robolectric's shadow, then fires
 * NotificationActionReceiver intents and checks their effect on the server. Before each test the
 * server's base URL goes into the fennotro.server system property. signUp registers real accounts,
 * so E2E keys, pending calls and message threads live on that server. Notifications are looked up
 * by id, so each test pins down which id a given push kind and sender should land on.
 */
package com.fennotro.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.core.app.RemoteInput
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import com.fennotro.app.data.api.ApiClient
import com.fennotro.app.data.api.SendMessageRequest
import com.fennotro.app.data.e2e.E2E
import com.fennotro.app.data.model.User
import com.fennotro.stub.server.FennotroStubServer
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.JsonParser
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Push notifications as FennotroMessagingService builds them, and their actions against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class PushTest {
    /**
     * A getter, so it is read again on each access instead of being held from construction.
     */
    private val app get() = ApplicationProvider.getApplicationContext<MainApp>()
    private val nm get() = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    @Before fun server() { System.setProperty("fennotro.server", FennotroStubServer.shared().baseUrl()) }

    /**
     * Builds and creates a fresh service for every push, then hands it a message whose data map is
     * exactly the given pairs. No notification payload is set, so the service works only from the
     * data keys.
     */
    private fun push(vararg data: Pair<String, String>) {
        val service = Robolectric.buildService(FennotroMessagingService::class.java).create().get()
        service.onMessageReceived(RemoteMessage.Builder("fennotro@push").setData(mapOf(*data)).build())
    }

    /**
     * Returns null when nothing with that id is posted, which the tests use to assert that a push
     * was suppressed or cleared.
     */
    private fun shown(id: Int): Notification? = shadowOf(nm).getNotification(id)

    /**
     * Registers an account with a unique e-mail (lowercased name plus System.nanoTime()), stores
     * its token so ApiClient sends it, then fetches and stores the user. Returns the token paired
     * with the user.
     */
    private fun signUp(name: String): Pair<String, User> = runBlocking {
        // The session is replaced, as a logout would do, so the device starts with fresh keys.
        E2E.resetOnLogout()
        app.sessionStore.clear()
        val token = ApiClient.api.register(name, "", "${name.lowercase()}${System.nanoTime()}@teste.example",
            "segredo1", "true", "personal", "1990-01-01").token!!
        app.sessionStore.saveToken(token)
        val me = ApiClient.api.getMe().user!!
        app.sessionStore.saveUser(me)
        token to me
    }

    @Test
    fun eachKindGetsItsOwnNotificationAndOpensItsScreen() {
        // User 1 is the signed-in user, so a later push whose sender_id is 1 must be dropped.
        app.sessionStore.saveUser(User(1, "Eu"))
        push("title" to "Bia", "body" to "oi", "type" to "pv", "sender_id" to "42")
        // A direct-message push is posted under the sender id, here 42.
        val dm = shown(42)!!
        assertEquals(2, dm.actions.size)
        // The content intent targets MainActivity and carries the route in the push_url extra.
        val open = shadowOf(dm.contentIntent).savedIntent
        assertEquals("/pv/42", open.getStringExtra("push_url"))
        assertEquals(MainActivity::class.java.name, open.component?.className)

        push("title" to "Turma", "body" to "Caio: bom dia", "type" to "group", "sender_id" to "43", "group_id" to "7")
        // Group pushes are keyed by group, not by sender: group 7 lands on id 1_000_007, so a
        // group push and a DM from the same sender do not replace each other.
        assertEquals("/grupos/7", shadowOf(shown(1_000_007)!!.contentIntent).savedIntent.getStringExtra("push_url"))
        push("title" to "Bia", "body" to "te marcou", "type" to "story_mention", "sender_id" to "42")
        // Story mentions and missed calls use further offsets on the sender id (2_000_042 and
        // 3_000_042), and a missed call goes to the calls channel.
        assertNotNull(shown(2_000_042))
        push("title" to "Bia", "body" to "perdida", "type" to "call", "call_type" to "missed", "sender_id" to "42")
        assertEquals(FennotroMessagingService.CHANNEL_CALLS, shown(3_000_042)!!.channelId)

        // sender_id 1 equals the saved user's id, so nothing is posted under id 1.
        push("title" to "Eu", "body" to "minha", "type" to "pv", "sender_id" to "1")
        assertNull("own push", shown(1))
    }

    @Test
    fun incomingCallRingsUnlessStaleOrEnded() {
        app.sessionStore.saveUser(User(1, "Eu"))
        // A sent_at 31 seconds in the past is treated as stale, so no ring is posted.
        val stale = (System.currentTimeMillis() - 31_000).toString()
        push("title" to "Bia", "body" to "ligando", "type" to "call", "call_type" to "video", "sender_id" to "50", "call_id" to "c1", "sent_at" to stale)
        assertNull(shown(50))
        // A call id already in endedCallIds is also ignored, even without sent_at.
        MainApp.endedCallIds.add("c2")
        push("title" to "Bia", "body" to "ligando", "type" to "call", "call_type" to "video", "sender_id" to "50", "call_id" to "c2")
        assertNull(shown(50))

        // A fresh sent_at with a new call id rings under the sender id and carries a full-screen
        // intent.
        push("title" to "Bia", "body" to "ligando", "type" to "call", "call_type" to "video", "sender_id" to "50", "call_id" to "c3",
            "sent_at" to System.currentTimeMillis().toString())
        val ring = shown(50)!!
        assertNotNull(ring.fullScreenIntent)
        // The ring's content intent hands sender, call type and call id to the activity.
        val answer = shadowOf(ring.contentIntent).savedIntent
        assertEquals(50, answer.getIntExtra("incoming_call_sender_id", 0))
        assertEquals("video", answer.getStringExtra("incoming_call_type"))
        assertEquals("c3", answer.getStringExtra("incoming_call_id"))

        // A cancel push with the same call id removes the ring and records it in
        // MainApp.cancelledCalls under the sender, as a string that starts with the call id and a
        // bar.
        push("type" to "call", "body" to "x", "call_type" to "cancel", "sender_id" to "50", "call_id" to "c3")
        assertNull("a remote cancel clears the ringing", shown(50))
        assertTrue(MainApp.cancelledCalls[50]!!.startsWith("c3|"))
    }

    @Test
    fun encryptedPayloadIsShownDecrypted() {
        // A real account is needed because the push is sealed to this device's published key,
        // which the next lines read back from the server.
        val (_, me) = signUp("Dora")
        E2E.ensurePublished()
        // Fetches the device list with a plain OkHttp client and the session cookie, decoding each
        // public_key with Base64 flag 0 (DEFAULT).
        val keys = OkHttpClient().newCall(Request.Builder().url(ApiClient.serverUrl("https://app.example/api/e2e/keys/${me.id}"))
            .header("Cookie", "sid=${app.sessionStore.token}").build())
            .execute().use { JsonParser.parseString(it.body!!.string()).asJsonObject.getAsJsonArray("devices") }
            .map { it.asJsonObject }.map { E2E.DeviceKey(it["device_id"].asString, android.util.Base64.decode(it["public_key"].asString, 0)) }
        // body holds plain text while enc carries the sealed text; the assertion expects the
        // decrypted text to be shown instead of body.
        push("title" to "Bia", "body" to "Nova mensagem", "type" to "pv", "sender_id" to "77", "enc" to E2E.sealForDevices("segredo", keys, null))
        assertEquals("segredo", shown(77)!!.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }

    /**
     * Sends an action intent straight into the receiver, with notification_id equal to the sender
     * id, as DM notifications use. The fixed 1.5 s sleep and the main-looper idle give any work
     * the receiver started time to finish, and its main-thread posts time to run, before the test
     * asserts.
     */
    private fun action(action: String, senderId: Int, extras: Intent.() -> Unit = {}) {
        val intent = Intent(app, NotificationActionReceiver::class.java).setAction(action)
            .putExtra("sender_id", senderId).putExtra("notification_id", senderId).apply(extras)
        NotificationActionReceiver().onReceive(app, intent)
        Thread.sleep(1500)
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    @Test
    fun replyMarkReadAndRejectReachTheServer() = runBlocking {
        // signUp leaves the last account's session stored, so Bia's token is put back to send as
        // her.
        val (bToken, b) = signUp("Bia")
        val (aToken, a) = signUp("Ana")
        app.sessionStore.saveToken(bToken)
        val aId = a.id
        ApiClient.api.sendPvMessage(aId, SendMessageRequest("oi Ana", null, null, null))

        // Bia calls Ana: the offer waits on the server until it is rejected.
        val socket = OkHttpClient().newWebSocket(Request.Builder().url(ApiClient.serverUrl("wss://app.example/ws/inbox"))
            .header("Cookie", "sid=$bToken").build(), object : WebSocketListener() {})
        socket.send("""{"type":"call-offer","to":$aId,"callType":"voice","sdp":"v=0","callId":"k1"}""")
        // Gives the server time to record the offer before Ana asks for it.
        Thread.sleep(500)

        // With Ana's token, the pending-call check and the receiver actions run as the callee.
        app.sessionStore.saveToken(aToken)
        assertEquals(true, ApiClient.api.getPendingCall(b.id).ok)
        // Rejecting marks k1 as ended locally and clears the pending call on the server.
        action("REJECT_CALL", b.id) { putExtra("call_id", "k1") }
        assertTrue(MainApp.endedCallIds.contains("k1"))
        assertFalse(ApiClient.api.getPendingCall(b.id).ok)

        action("MARK_READ", b.id)
        // The reply text travels as a RemoteInput result under KEY_REPLY_TEXT, the way an inline
        // reply from a notification is delivered.
        action("REPLY", b.id) {
            RemoteInput.addResultsToIntent(arrayOf(RemoteInput.Builder(FennotroMessagingService.KEY_REPLY_TEXT).build()), this,
                Bundle().apply { putCharSequence(FennotroMessagingService.KEY_REPLY_TEXT, "já vi") })
        }
        socket.close(1000, null)

        // Read as Ana: Bia's first message is now marked read, and Ana's reply is addressed to
        // Bia.
        val thread = ApiClient.api.getPvMessages(b.id).messages!!
        assertEquals(1, thread.first { it.content == "oi Ana" }.isRead)
        assertTrue(thread.any { it.content == "já vi" && it.to == b.id })
    }

    @Test
    fun rotatedTokenIsRegisteredAgainOnlyWhenSignedIn() {
        // A rotated token enqueues unique work named fcm_token only while a session token is
        // stored: none before saveToken, exactly one after.
        val service = Robolectric.buildService(FennotroMessagingService::class.java).create().get()
        service.onNewToken("t1")
        assertTrue(WorkManager.getInstance(app).getWorkInfosForUniqueWork("fcm_token").get().isEmpty())
        app.sessionStore.saveToken("tok")
        service.onNewToken("t2")
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("fcm_token").get().size)
    }
}
