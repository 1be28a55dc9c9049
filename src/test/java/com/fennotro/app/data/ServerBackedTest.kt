/*
 * Runs the app's own data stack against the shared server started in setUp: ApiClient with its E2E
 * interceptor, and WebSocketManager, which tearDown disconnects. Each test registers fresh
 * accounts, and actAs swaps the stored token and user to make calls as one of them. A separate
 * plain OkHttpClient reads raw server responses, so tests can see what the server holds, such as
 * ciphertext, before the app's client transforms it.
 */
package com.fennotro.app.data

import androidx.test.core.app.ApplicationProvider
import com.fennotro.app.MainApp
import com.fennotro.app.data.api.ApiClient
import com.fennotro.app.data.api.SendMessageRequest
import com.fennotro.app.data.e2e.E2E
import com.fennotro.app.data.model.User
import com.fennotro.app.data.model.WsEvent
import com.fennotro.app.data.ws.WebSocketManager
import com.fennotro.stub.server.FennotroStubServer
import com.google.gson.Gson
import com.google.gson.JsonParser
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException

/** The data layer as the app joins it (ApiClient, E2EInterceptor, WebSocketManager) against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class ServerBackedTest {
    private val app = ApplicationProvider.getApplicationContext<MainApp>()
    /**
     * A getter, so each use takes whatever ApiClient.api currently returns.
     */
    private val api get() = ApiClient.api
    /**
     * Carries none of the app's interceptors; used to read server data as stored.
     */
    private val plain = OkHttpClient()

    private class Account(val token: String, val user: User)

    @Before
    fun setUp() { System.setProperty("fennotro.server", FennotroStubServer.shared().start()) }

    @After
    fun tearDown() { WebSocketManager.disconnect() }

    /**
     * Clears the session first so register runs without a token. The e-mail is made unique from
     * the name and nanoTime, and a failed registration fails the assert with the server's error
     * text.
     */
    private fun register(name: String): Account = runBlocking {
        app.sessionStore.clear()
        val email = "${name.lowercase()}${System.nanoTime()}@teste.example"
        val reg = api.register(name, "", email, "segredo1", "true", "personal", "2000-01-01")
        assertTrue(reg.error, reg.ok)
        // Read back without the app's client, so that no E2E key is published for this user yet.
        val me = plain.newCall(Request.Builder().url(ApiClient.serverUrl("https://app.example/api/me"))
            .header("Cookie", "sid=${reg.token}").build()).execute().use { it.body!!.string() }
        Account(reg.token!!, Gson().fromJson(JsonParser.parseString(me).asJsonObject["user"], User::class.java))
    }

    /**
     * Both token and user are swapped, so calls authenticate as this account and the stored user
     * matches it.
     */
    private fun actAs(a: Account) {
        app.sessionStore.saveToken(a.token)
        app.sessionStore.saveUser(a.user)
    }

    @Test
    fun registerLogInAndReadMe() = runBlocking {
        app.sessionStore.clear()
        val email = "ana${System.nanoTime()}@teste.example"
        assertTrue(api.register("Ana", "", email, "segredo1", "true", "personal", "2000-01-01").ok)
        // Retrofit throws HttpException on a 401, so runCatching captures it to check the code.
        val wrong = runCatching { api.login(email, "errada1") }.exceptionOrNull() as HttpException
        assertEquals(401, wrong.code())

        val login = api.login(email, "segredo1")
        assertTrue(login.ok)
        app.sessionStore.saveToken(login.token!!)
        assertEquals("Ana", api.getMe().user!!.display_name)

        app.sessionStore.clear()
        // With the session cleared, the same call is rejected with 401.
        assertEquals(401, (runCatching { api.getMe() }.exceptionOrNull() as HttpException).code())
    }

    @Test
    fun messageReachesPeerSocketAndConversationList() = runBlocking {
        val ana = register("Ana")
        val bia = register("Bia")
        actAs(bia)
        val events = LinkedBlockingQueue<WsEvent>()
        // Collection runs on IO, so it keeps going while this coroutine blocks on the queue.
        val scope = CoroutineScope(Dispatchers.IO)
        scope.launch { WebSocketManager.events.collect { events.add(it) } }
        // Gives the collector time to start before connecting.
        Thread.sleep(200)
        WebSocketManager.connect()
        // poll returns null after 5 s without an event, which fails the comparison.
        assertEquals(WsEvent.Connected, events.poll(5, TimeUnit.SECONDS))

        actAs(ana)
        // Sent as Ana while Bia's socket stays open; the next event must be this chat message.
        api.sendPvMessage(bia.user.id, SendMessageRequest(content = "oi, Bia"))
        val dm = events.poll(5, TimeUnit.SECONDS) as WsEvent.ChatMsg
        scope.cancel()
        assertEquals(ana.user.id, dm.from)
        assertEquals("oi, Bia", dm.message.content)

        actAs(bia)
        // Bia has exactly one conversation, with Ana, holding one unread message.
        val row = api.getConversations().conversations!!.single()
        assertEquals(ana.user.id, row.userId)
        assertEquals("oi, Bia", row.lastMessage)
        assertEquals(1, row.unread)
    }

    @Test
    fun e2eTextIsCiphertextOnTheWireAndPlainForThePeer() = runBlocking {
        val ana = register("Ana")
        val bia = register("Bia")
        actAs(bia)
        // Only Bia publishes a key, so Ana's send is sealed for her.
        E2E.ensurePublished()
        actAs(ana)
        api.sendPvMessage(bia.user.id, SendMessageRequest(content = "segredo"))

        // The plain client sees the stored content as an E2E envelope without the plaintext.
        val raw = plain.newCall(Request.Builder().url(ApiClient.serverUrl("https://app.example/api/pv/${ana.user.id}/messages"))
            .header("Cookie", "sid=${bia.token}").build()).execute().use { it.body!!.string() }
        val onWire = JsonParser.parseString(raw).asJsonObject["messages"].asJsonArray.single().asJsonObject["content"].asString
        assertTrue(E2E.isEncrypted(onWire))
        assertFalse(onWire.contains("segredo"))

        actAs(bia)
        // Through ApiClient the same message comes back decrypted and flagged e2e.
        val got = api.getPvMessages(ana.user.id).messages!!.single()
        assertEquals("segredo", got.content)
        assertEquals(true, got.e2e)
    }

    @Test
    fun uploadIsServedBack() = runBlocking {
        val bia = register("Bia")
        // The registration result for Ana is only used to act as her.
        actAs(register("Ana"))
        val bytes = byteArrayOf(1, 2, 3, 4, 5)
        val part = MultipartBody.Part.createFormData("image", "foto.jpg", bytes.toRequestBody("image/jpeg".toMediaType()))
        val url = api.sendPvImage(bia.user.id, part).url!!
        // The returned path is joined to the server URL and fetched without a cookie; the bytes
        // must match the upload.
        val served = plain.newCall(Request.Builder().url(ApiClient.serverUrl("https://app.example$url")).build())
            .execute().use { it.body!!.bytes() }
        assertArrayEquals(bytes, served)
    }
}
