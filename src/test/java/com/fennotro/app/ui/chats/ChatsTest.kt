package com.fennotro.app.ui.chats

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.test.core.app.ApplicationProvider
import com.fennotro.app.MainApp
import com.fennotro.app.MainThreadTestDispatcher
import com.fennotro.app.data.MessageCache
import com.fennotro.app.data.api.ApiClient
import com.fennotro.app.data.model.Conversation
import com.fennotro.app.data.model.User
import com.fennotro.app.data.ws.WebSocketManager
import com.fennotro.stub.server.FennotroStubServer
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The conversation list: ChatsScreen against the stand-in server, acting as Ana. */
@RunWith(RobolectricTestRunner::class)
class ChatsTest {
    @get:Rule val compose = createComposeRule(MainThreadTestDispatcher())
    private val app get() = ApplicationProvider.getApplicationContext<MainApp>()
    private val api get() = ApiClient.api
    private val sfx = (System.nanoTime() % 100000).toString()
    private var opened: Triple<Int, String, String>? = null

    private class Acc(val token: String, val user: User)

    @Before fun server() { System.setProperty("fennotro.server", FennotroStubServer.shared().start()) }

    @After fun done() { WebSocketManager.disconnect() }

    private fun acc(name: String): Acc = runBlocking {
        val reg = api.register("$name$sfx", "", "${name.lowercase()}${System.nanoTime()}@teste.example", "segredo1", "true", "personal", "2000-01-01")
        app.sessionStore.saveToken(reg.token!!)
        Acc(reg.token, api.getMe().user!!).also { app.sessionStore.saveUser(it.user) }
    }

    private fun <T> asUser(a: Acc, block: suspend () -> T): T = runBlocking {
        val was = app.sessionStore.token
        app.sessionStore.saveToken(a.token)
        try { block() } finally { app.sessionStore.saveToken(was!!) }
    }

    // With the sender's own cookie: the app's session (the screen's user) never changes under the screen's own calls.
    private fun say(from: Acc, to: Acc, text: String) = OkHttpClient().newCall(Request.Builder()
        .url(ApiClient.serverUrl("https://app.example/api/pv/${to.user.id}/send")).header("Cookie", "sid=${from.token}")
        .post("""{"content":"$text"}""".toRequestBody("application/json".toMediaType())).build()).execute().close()

    private fun show(me: Acc) {
        app.sessionStore.saveToken(me.token)
        compose.setContent { ChatsScreen({ id, n, a -> opened = Triple(id, n, a) }, myId = me.user.id, myName = me.user.display_name) }
    }

    private fun waitText(text: String, present: Boolean = true) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() == present
    }

    @Test fun cacheFirstThenServerReloadAndPullToRefresh() {
        val ana = acc("Ana"); val bia = acc("Bia"); val carla = acc("Carla"); val dani = acc("Dani")
        say(bia, ana, "oi")
        MessageCache.get(app).saveConversations(listOf(Conversation(userId = 999_999, name = "Guardada$sfx")))
        val key = mutableIntStateOf(0)
        app.sessionStore.saveToken("sessao-vencida")
        compose.setContent { ChatsScreen({ _, _, _ -> }, myId = ana.user.id, reloadKey = key.intValue) }
        // The server refuses: the cached list stays.
        waitText("Guardada$sfx")
        app.sessionStore.saveToken(ana.token)
        key.intValue++
        waitText("Bia$sfx"); waitText("Guardada$sfx", present = false)
        say(carla, ana, "oi")
        key.intValue++
        waitText("Carla$sfx")
        say(dani, ana, "oi")
        compose.onNodeWithText("Bia$sfx").performTouchInput { swipeDown(top, top + 800f, 600) }
        waitText("Dani$sfx")
    }

    @Test fun liveRowsFollowTheSocket() {
        val bia = acc("Bia"); val carla = acc("Carla"); val ana = acc("Ana")
        say(bia, ana, "oi")
        show(ana)
        waitText("Bia$sfx")
        WebSocketManager.connect()
        var biaSocket: WebSocket? = null
        val opened = java.util.concurrent.CountDownLatch(1)
        OkHttpClient().newWebSocket(Request.Builder().url(ApiClient.serverUrl("wss://app.example/ws/inbox")).header("Cookie", "sid=${bia.token}").build(),
            object : WebSocketListener() { override fun onOpen(webSocket: WebSocket, response: okhttp3.Response) { biaSocket = webSocket; opened.countDown() } })
        opened.await(5, java.util.concurrent.TimeUnit.SECONDS)
        val server = FennotroStubServer.shared()
        compose.waitUntil(10_000) { synchronized(server) { server.chat.online(ana.user.id) } }
        biaSocket!!.send("""{"type":"typing","to":${ana.user.id}}""")
        waitText("digitando...")
        say(bia, ana, "novidade")
        waitText("novidade"); waitText("digitando...", present = false)
        compose.onNodeWithText("2").assertExists()
        say(carla, ana, "oi, sou nova")
        waitText("Carla$sfx")
        biaSocket!!.close(1000, null)
    }

    @Test fun searchFiltersOpensAChatAndListsNoOneTwice() {
        val bia = acc("Bia"); val ze = acc("Ze"); val bia2 = acc("Bia"); val ana = acc("Ana")
        say(bia, ana, "oi"); say(ze, ana, "oi")
        show(ana)
        waitText("Ze$sfx")
        compose.onNode(hasSetTextAction()).performTextInput("bia$sfx")
        waitText("Usuários encontrados")
        waitText("Ze$sfx", present = false)
        // Both accounts are named Bia$sfx: the one with a conversation shows once, the other once.
        assertEquals(2, compose.onAllNodesWithText("Bia$sfx").fetchSemanticsNodes().size)
        compose.onNodeWithText("Usuários encontrados").assertExists()
        compose.onAllNodesWithText("Bia$sfx")[1].performClick()
        assertEquals(Triple(bia2.user.id, "Bia$sfx", ""), opened)
    }

    @Test fun openingARowClearsUnreadAndSavedMessagesHidesTheSelfRow() {
        val bia = acc("Bia"); val ana = acc("Ana")
        say(bia, ana, "oi"); say(ana, ana, "nota")
        show(ana)
        waitText("Bia$sfx")
        compose.onNodeWithText("nota").assertDoesNotExist()
        compose.onNodeWithText("1").assertExists()
        compose.onNodeWithText("Bia$sfx").performClick()
        assertEquals(Triple(bia.user.id, "Bia$sfx", ""), opened)
        compose.onNodeWithText("1").assertDoesNotExist()
        compose.onNodeWithText("Mensagens para você").performClick()
        assertEquals(Triple(ana.user.id, "Mensagens para você", ""), opened)
    }

    @Test fun hideAndDeleteForMe() {
        val bia = acc("Bia"); val carla = acc("Carla"); val ana = acc("Ana")
        say(bia, ana, "oi"); say(carla, ana, "olá")
        show(ana)
        waitText("Carla$sfx")
        compose.onNodeWithText("Bia$sfx").performTouchInput { longClick() }
        compose.onNodeWithText("Ocultar").performClick()
        waitText("Bia$sfx", present = false); waitText("Ocultar", present = false)
        compose.onNodeWithText("Carla$sfx").performTouchInput { longClick() }
        compose.onNodeWithText("Excluir").performClick()
        waitText("Carla$sfx", present = false)
        runBlocking {
            assertTrue(api.getConversations().conversations!!.isEmpty())
            assertTrue(api.getPvMessages(carla.user.id).messages!!.isEmpty())
        }
        say(bia, ana, "voltei")
        assertEquals(listOf(bia.user.id), runBlocking { api.getConversations().conversations!!.map { it.userId } })
    }

    @Test fun storyFromTheRingedAvatar() {
        val bia = acc("Bia"); val ana = acc("Ana")
        say(bia, ana, "oi")
        asUser(bia) {
            val img = MultipartBody.Part.createFormData("image", "s.jpg", byteArrayOf(1, 2, 3).toRequestBody("image/jpeg".toMediaType()))
            api.uploadStory(img, "na praia".toRequestBody("text/plain".toMediaType()))
        }
        show(ana)
        waitText("Bia$sfx")
        compose.onNodeWithText("B").performClick()
        waitText("na praia")
    }

    @Test fun feedbackFromTheTopBar() {
        show(acc("Ana"))
        compose.onNodeWithContentDescription("Enviar feedback").performClick()
        waitText("Oi, Ana$sfx")
    }

    @Test fun rowShowsRelativeTimeAndPreviews() {
        val fmt = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.getDefault())
        fun ago(ms: Long) = fmt.format(java.util.Date(System.currentTimeMillis() - ms))
        val rows = listOf(
            Conversation(1, "A", lastMessage = "\u0002call\u0002video", lastAt = ago(150_000)),
            Conversation(2, "B", lastImageUrl = "/uploads/audio/a.m4a", lastAt = ago(10_000)),
            Conversation(3, "C", lastImageUrl = "/uploads/doc/x.pdf"),
            Conversation(4, "D", lastImageUrl = "/uploads/image/p.jpg"),
        )
        compose.setContent { androidx.compose.foundation.layout.Column { rows.forEach { ConversationRow(it, null, onClick = {}) } } }
        listOf("Vídeo chamada", "2m", "Áudio", "agora", "Documento", "Imagem").forEach { compose.onNodeWithText(it).assertExists() }
    }
}
