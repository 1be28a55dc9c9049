/*
 * Runs the one-to-one chat under Robolectric against the shared FennotroStubServer, with the test
 * playing the peer through raw OkHttp requests and, where needed, the peer's own WebSocket. setUp
 * registers two new users, points the app at the server, and saves Ana's token, so ChatScreen and
 * ApiClient act as her. Each test seeds the MessageCache or the server, composes the screen
 * through open, and acts on nodes by text or content description. It then checks the server
 * history as the peer sees it, the cache, the clipboard, toasts, or started intents. Pickers and
 * the camera go through a registry that returns a copied temp file or a small bitmap.
 */
package com.fennotro.app.ui.chat

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.hasContentDescription
import androidx.core.app.ActivityOptionsCompat
import java.io.File
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.mutableStateOf
import androidx.compose.material3.ButtonDefaults
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertWidthIsAtLeast
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.fennotro.app.MainApp
import com.fennotro.app.data.MessageCache
import com.fennotro.app.data.api.ApiClient
import com.fennotro.app.data.e2e.E2EMedia
import com.fennotro.app.data.model.Message
import com.fennotro.app.data.ws.WebSocketManager
import com.fennotro.app.ui.browser.BrowserActivity
import com.fennotro.app.util.LinkPreviewStore
import com.fennotro.app.util.fullUrl
import com.fennotro.stub.server.FennotroStubServer
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.runBlocking
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** The one-to-one chat, run from ChatScreen against the stand-in server with a second user as the peer. */
@RunWith(RobolectricTestRunner::class)
class ChatScreenTest {
    @get:Rule val compose = createComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<MainApp>()
    private val server get() = FennotroStubServer.shared()
    private val http = OkHttpClient()

    /**
     * A registered account: its id as api/me reports it, its session token, and its display name.
     */
    private class User(val id: Int, val token: String, val name: String)
    private lateinit var me: User
    private lateinit var peer: User
    /**
     * The peer's own inbox socket, opened only by tests that need its presence, typing, or
     * received frames. tearDown closes it.
     */
    private var peerSocket: WebSocket? = null
    /**
     * Each onBack call adds an entry, so the block tests can see whether the screen left.
     */
    private val backs = mutableListOf<String>()
    /**
     * Local page server for the link tests, shut down in tearDown.
     */
    private var web: MockWebServer? = null

    @Before fun setUp() {
        System.setProperty("fennotro.server", server.baseUrl())
        me = user("Ana Souza")
        peer = user("Bia Lima")
        app.sessionStore.saveToken(me.token)
    }

    @After fun tearDown() {
        // Code 1000 is a normal close. Disconnecting WebSocketManager means the next test starts
        // without the app's socket connected.
        peerSocket?.close(1000, null)
        web?.shutdown()
        WebSocketManager.disconnect()
    }

    private fun user(name: String): User {
        val token = runBlocking {
            // An empty username plus an email built from nanoTime keep each account unique on the
            // shared server.
            ApiClient.api.register(name, "", "u${System.nanoTime()}@exemplo.com", "segredo1", "true", "personal", "1990-05-01").token!!
        }
        val id = JsonParser.parseString(rest(token, "GET", "api/me")).asJsonObject["user"].asJsonObject["id"].asInt
        return User(id, token, name)
    }

    /** A raw request as [token]'s user: a JSON body, form fields, or none. */
    private fun rest(token: String, method: String, path: String, json: String? = null, form: Map<String, String>? = null): String {
        // A JSON body wins when both are given. With neither, the body is null, which OkHttp
        // accepts only for methods such as GET and DELETE.
        val body = json?.toRequestBody("application/json".toMediaType())
            ?: form?.let { f -> FormBody.Builder().apply { f.forEach { (k, v) -> add(k, v) } }.build() }
        // The sid cookie carrying the token is what makes the request act as that user.
        val req = Request.Builder().url(server.baseUrl() + path).header("Cookie", "sid=$token").method(method, body).build()
        // Returns the body text whatever the HTTP status. use closes the response.
        return http.newCall(req).execute().use { it.body!!.string() }
    }

    /** A web page served on this machine, as a link in a message points at it. */
    private fun page(): String {
        // The page's one queued response has a title, an og:description, and an og:image given as
        // a relative path.
        web = MockWebServer().apply {
            enqueue(MockResponse().setBody("""<html><head><title>Feira do livro</title><meta property="og:description" content="Três dias de autores no cais">
                <meta property="og:image" content="/capa.jpg"></head></html>"""))
            start()
        }
        // Messages link to path /f. The card's image is then expected at /capa.jpg on the same
        // host.
        return web!!.url("/f").toString()
    }

    /** A message of the peer's whose media is sealed end to end and already opened on this device. */
    private fun sealedOnDevice(kind: String, mime: String, name: String, caption: String? = null): E2EMedia.Meta {
        // The 64 bytes 0 to 63 go through encryptAndUpload, and meta.localUrl() becomes the
        // message's media URL.
        val meta = E2EMedia.encryptAndUpload(ByteArray(64) { it.toByte() }, mime, kind, name)!!
        // An id near 990000, varied by nanoTime. The message is from the peer to Ana and flagged
        // e2e.
        val msg = Message(990_000L + System.nanoTime() % 9_000, peer.id, null, null, me.id, caption, meta.localUrl(), now(), e2e = true)
        // Saved to the cache only; the server holds no such message.
        MessageCache.get(app).saveMessages(peer.id, listOf(msg))
        return meta
    }

    /**
     * Each message's type field, read as the peer. documentIsSentUnderItsName expects "document:"
     * followed by the file name.
     */
    private fun serverHistoryTypes(): List<String> =
        JsonParser.parseString(rest(peer.token, "GET", "api/pv/${me.id}/messages")).asJsonObject["messages"].asJsonArray.map { it.asJsonObject["type"].asString }

    /**
     * Sends as the peer and returns the new message's id. The text is placed in the JSON as it is,
     * so it must contain no quote or backslash.
     */
    private fun peerSends(text: String): Long = JsonParser.parseString(
        rest(peer.token, "POST", "api/pv/${me.id}/send", """{"content":"$text"}""")
    ).asJsonObject["message"].asJsonObject["id"].asLong

    /** The conversation as the peer's server side holds it: (from, content, replyTo). */
    private fun serverHistory(): List<Triple<Int, String?, Long?>> =
        JsonParser.parseString(rest(peer.token, "GET", "api/pv/${me.id}/messages")).asJsonObject["messages"].asJsonArray.map {
            val o = it.asJsonObject
            // Missing and JSON-null values of content and replyTo both become Kotlin null.
            Triple(o["from"].asInt, o["content"]?.takeIf { c -> !c.isJsonNull }?.asString, o["replyTo"]?.takeIf { r -> !r.isJsonNull }?.asLong)
        }

    /** What the system pickers and the camera hand back: a file picked from the device, or a photo. */
    private val picked = File.createTempFile("picked", ".bin").apply { writeBytes(ByteArray(64) { it.toByte() }) }
    /**
     * The name the picked bytes are copied under, which decides the extension the app sees. Tests
     * set it before calling attach.
     */
    private var pickedName = "picked.bin"
    private val pickers = object : ActivityResultRegistry() {
        override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
            // TakePicturePreview gets a 4 by 4 bitmap. Every other contract gets the file URI of a
            // fresh copy of the 64 bytes, named pickedName and overwritten on each launch.
            val result: Any? = when (contract) {
                is ActivityResultContracts.TakePicturePreview -> Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
                else -> Uri.fromFile(File(picked.parentFile, pickedName).also { picked.copyTo(it, true) })
            }
            // The result is dispatched from inside onLaunch itself.
            dispatchResult(requestCode, result)
        }
    }

    /**
     * Ana is me and the peer is the other side. onBack logs to backs, and pickers serves every
     * activity result the screen asks for.
     */
    private fun open(onStartCall: (Int, String) -> Unit = { _, _ -> }, onGroup: (String) -> Unit = {}) = compose.setContent {
        val owner = object : ActivityResultRegistryOwner { override val activityResultRegistry = pickers }
        CompositionLocalProvider(LocalActivityResultRegistryOwner provides owner) {
            MaterialTheme {
                ChatScreen(peer.id, peer.name, null, me.id, onBack = { backs += "back" }, onStartCall = onStartCall, onNavigateToGroup = onGroup)
            }
        }
    }

    /** My last message on the server: (content, imageUrl). */
    private fun lastSent(): Pair<String?, String?>? =
        JsonParser.parseString(rest(peer.token, "GET", "api/pv/${me.id}/messages")).asJsonObject["messages"].asJsonArray
            .map { it.asJsonObject }.lastOrNull { it["from"].asInt == me.id }
            ?.let { o -> o["content"]?.takeIf { !it.isJsonNull }?.asString to o["imageUrl"]?.takeIf { !it.isJsonNull }?.asString }

    /** Attach menu item → picker or camera → caption preview → send. */
    private fun attach(item: String, caption: String) {
        // The empty-chat text is awaited first, so the + menu is used on a loaded screen. The
        // caption goes into the last editable field, which is expected to be the preview's caption
        // box, not the message box.
        open()
        waitText("Nenhuma mensagem")
        compose.onNodeWithText("+").performClick()
        compose.onNodeWithText(item).performClick()
        waitText("Adicione uma legenda")
        compose.onAllNodes(hasSetTextAction()).onLast().performTextInput(caption)
        compose.onNodeWithText("Enviar").performClick()
    }

    private fun waitText(text: String) = compose.waitUntil(15_000) {
        // Substring matching, with a 15 s limit, as in waitGone and waitFor.
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun waitGone(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isEmpty()
    }

    private fun waitFor(check: () -> Boolean) = compose.waitUntil(15_000, check)

    /**
     * The long press opens the message's action sheet used by the reply, copy, edit, delete,
     * forward, report and block tests.
     */
    private fun longPress(text: String) = compose.onNodeWithText(text, substring = true).performTouchInput { longClick() }

    private fun type(text: String) {
        // onNode expects a single editable field on screen and fails if it finds more. "➤" then
        // sends.
        compose.onNode(hasSetTextAction()).performTextInput(text)
        compose.onNodeWithText("➤").performClick()
    }

    /**
     * Current UTC time as yyyy-MM-dd'T'HH:mm:ss, with no zone suffix.
     */
    private fun now() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())

    @Test fun opensCachedHistoryThenServerHistoryAndSendsThePendingQueue() {
        peerSends("Oi do servidor")
        val cache = MessageCache.get(app)
        // The cached message has a hand-picked id near 900000, and the queued one has a negative
        // id marked isPending.
        cache.saveMessages(peer.id, listOf(Message(900_000, peer.id, null, null, me.id, "Guardada no aparelho", null, now())))
        cache.addPending(peer.id, Message(-5, me.id, null, null, peer.id, "Ainda na fila", null, now(), isPending = true))
        open()
        // Checked without waiting: the cached history must already be shown once composition
        // settles.
        compose.onNodeWithText("Guardada no aparelho").assertExists()
        waitText("Oi do servidor")
        // The queued text must reach the server and leave the queue, yet stay on screen.
        waitFor { serverHistory().any { it.second == "Ainda na fila" } }
        waitFor { cache.getPending(peer.id).isEmpty() }
        compose.onNodeWithText("Ainda na fila").assertExists()
    }

    @Test fun liveMessagesTypingEditsAndDeletesArrive() {
        // The app's socket is connected before the screen opens, so live events can reach it.
        WebSocketManager.connect()
        open()
        waitText("Nenhuma mensagem")
        val id = peerSends("Chegou agora")
        waitText("Chegou agora")
        // The peer's inbox socket uses the peer's sid cookie and the server URL with http replaced
        // by ws.
        peerSocket = http.newWebSocket(Request.Builder().url(server.baseUrl().replace("http", "ws") + "ws/inbox")
            .header("Cookie", "sid=${peer.token}").build(), object : WebSocketListener() {})
        // The typing frame is sent again on every poll until "digitando..." appears.
        waitFor { peerSocket!!.send("""{"type":"typing","to":${me.id}}""") && compose.onAllNodes(hasText("digitando...")).fetchSemanticsNodes().isNotEmpty() }
        // The edit goes as form fields and the delete with scope=all. Both must reach the open
        // screen live.
        rest(peer.token, "PATCH", "api/pv/message/$id", form = mapOf("content" to "Editada pelo par"))
        waitText("Editada pelo par")
        rest(peer.token, "DELETE", "api/pv/message/$id?scope=all")
        waitGone("Editada pelo par")
    }

    @Test fun aRefusedTextIsQueuedAndSentAfterTheReconnect() {
        WebSocketManager.connect()
        open()
        waitText("Nenhuma mensagem")
        // With the peer blocking Ana, her text is refused and must stay shown while waiting in the
        // pending queue.
        rest(peer.token, "POST", "api/block", form = mapOf("user_id" to "${me.id}"))
        type("Mensagem na fila")
        waitText("Mensagem na fila")
        waitFor { MessageCache.get(app).getPending(peer.id).size == 1 }
        rest(peer.token, "POST", "api/unblock", form = mapOf("user_id" to "${me.id}"))
        // The reconnect that follows the unblock is what sends the queue. A text typed afterwards
        // must still go out, sent by Ana.
        WebSocketManager.disconnect()
        WebSocketManager.connect()
        waitFor { serverHistory().any { it.second == "Mensagem na fila" } }
        type("Depois da volta")
        waitFor { serverHistory().any { it.second == "Depois da volta" && it.first == me.id } }
    }

    @Test fun replyingFromTheSheetSendsTheReplyTarget() {
        val id = peerSends("Pergunta do par")
        open()
        waitText("Pergunta do par")
        longPress("Pergunta do par")
        compose.onNodeWithText("Responder").performClick()
        waitText("Respondendo a Bia Lima")
        type("Resposta minha")
        // The reply must reach the server with replyTo equal to the peer's message id.
        waitFor { serverHistory().any { it.second == "Resposta minha" && it.third == id } }
    }

    /**
     * Native graphics mode measures real text, so the Stories button is checked for at least the
     * minimum button width beside a long name.
     */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) // text takes its real width
    fun topBarShowsOnlinePeerAndOpensItsStoriesBesideALongName() {
        peer = user("Yara Moraes de Souza 20951")
        // The peer's socket is opened so the top bar can report the peer as online.
        peerSocket = http.newWebSocket(Request.Builder().url(server.baseUrl().replace("http", "ws") + "ws/inbox")
            .header("Cookie", "sid=${peer.token}").build(), object : WebSocketListener() {})
        peerSends("Tenho story")
        val png = okhttp3.MultipartBody.Builder().setType(okhttp3.MultipartBody.FORM)
            .addFormDataPart("image", "s.png", ByteArray(8).toRequestBody("image/png".toMediaType())).build()
        // Uploads an 8-byte PNG as the peer's story. The response is closed without being read.
        http.newCall(Request.Builder().url(server.baseUrl() + "api/stories/upload").header("Cookie", "sid=${peer.token}").post(png).build()).execute().close()
        open()
        waitText("online")
        waitText("Stories")
        compose.onNodeWithText("Stories").assertIsDisplayed().assertWidthIsAtLeast(ButtonDefaults.MinWidth).performClick()
        // Opening the stories leaves the chat, so the message text disappears.
        waitGone("Tenho story")
    }

    @Test fun galleryPhotoGoesWithItsCaption() {
        pickedName = "foto.jpg"
        attach("Imagem", "Olha a foto")
        // The upload must land under /uploads/image/, with the caption as the message content.
        waitFor { lastSent()?.let { it.first == "Olha a foto" && it.second!!.contains("/uploads/image/") } == true }
    }

    @Test fun cameraPhotoIsSent() {
        // The camera path returns a bitmap, and an empty caption is typed.
        attach("Câmera", "")
        waitFor { lastSent()?.second?.contains("/uploads/image/") == true }
    }

    @Test fun documentIsSentUnderItsName() {
        pickedName = "contrato.pdf"
        attach("Documento", "Segue")
        waitFor { lastSent()?.let { it.first == "Segue" && it.second!!.contains("/uploads/doc/") } == true }
        // The server records the document's type as "document:" followed by the picked file name.
        assertTrue(serverHistoryTypes().last() == "document:contrato.pdf")
    }

    @Test fun musicFileIsSentAsAudio() {
        pickedName = "musica.mp3"
        attach("Áudio", "")
        // A .mp3 chosen from the audio item is uploaded as audio.
        waitFor { lastSent()?.second?.contains("/uploads/audio/") == true }
    }

    @Test fun recordedVoiceIsQueuedThenUploaded() {
        val cache = MessageCache.get(app)
        val messages = mutableStateOf(emptyList<Message>())
        val voice = File(app.cacheDir, "rec.m4a").apply { writeBytes(ByteArray(32)) }
        // Calls the voice handler directly on runBlocking's scope. It must upload the file, empty
        // the queue, leave exactly one message in the state, and delete the recording.
        runBlocking { AudioRecordedHandler(this, mutableStateOf(null), app, me.id, peer.id, cache, messages, AtomicBoolean(false))(voice) }
        assertTrue(lastSent()!!.second!!.contains("/uploads/audio/") && cache.getPending(peer.id).isEmpty())
        assertTrue(messages.value.single().imageUrl!!.contains("/uploads/audio/") && !voice.exists())
    }

    @Test fun aVoiceWhoseCopyCannotBeMadeIsSentFromTheRecording() {
        File(app.filesDir, "pending_audio").writeText("") // the pending folder cannot be made
        val voice = File(app.cacheDir, "rec.m4a").apply { writeBytes(ByteArray(32)) }
        // Even with no pending copy, the recording itself must be uploaded and then deleted.
        runBlocking { AudioRecordedHandler(this, mutableStateOf(null), app, me.id, peer.id, MessageCache.get(app), mutableStateOf(emptyList()), AtomicBoolean(false))(voice) }
        assertTrue(lastSent()!!.second!!.contains("/uploads/audio/") && !voice.exists())
    }

    @Test fun lastSeenText() {
        // Input times are read as UTC and shown in São Paulo time. A timestamp from today gives
        // "Visto hoje às" and the time as HH:mm. An older ISO timestamp ending in Z gives its day
        // as dd/MM/yyyy. Text that is not a date gives an empty string.
        val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        val hhmm = SimpleDateFormat("HH:mm", Locale.US).apply { timeZone = TimeZone.getTimeZone("America/Sao_Paulo") }
        val now = Date()
        assertEquals("Visto hoje às ${hhmm.format(now)}", formatLastSeen(fmt.format(now)))
        assertEquals("Visto em 02/01/2020", formatLastSeen("2020-01-02T15:00:00Z"))
        assertEquals("", formatLastSeen("ontem"))
    }

    @Test fun sheetOffersEditAndDeleteForMineAndReportAndBlockForThePeers() {
        peerSends("Do par")
        // Ana's message is posted over REST before the screen opens, so both messages come from
        // the server history.
        rest(me.token, "POST", "api/pv/${peer.id}/send", """{"content":"Minha"}""")
        open()
        waitText("Minha")
        longPress("Minha")
        listOf("Responder", "Copiar", "Editar", "Apagar para todos", "Encaminhar", "Apagar para mim").forEach { compose.onNodeWithText(it).assertExists() }
        compose.onNodeWithText("Denunciar").assertDoesNotExist()
        // Choosing an option closes the sheet, which is awaited before the second long press.
        compose.onNodeWithText("Apagar para mim").performClick()
        waitGone("Apagar para mim")
        longPress("Do par")
        listOf("Denunciar", "Bloquear Bia Lima", "Apagar para mim").forEach { compose.onNodeWithText(it).assertExists() }
        compose.onNodeWithText("Editar").assertDoesNotExist()
        compose.onNodeWithText("Apagar para todos").assertDoesNotExist()
    }

    @Test fun copyPutsTheTextOnTheClipboard() {
        peerSends("Copie isto")
        open()
        waitText("Copie isto")
        longPress("Copie isto")
        compose.onNodeWithText("Copiar").performClick()
        val clip = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clipboard is polled, since the copy may land after the click returns.
        waitFor { clip.primaryClip?.getItemAt(0)?.text?.toString() == "Copie isto" }
    }

    @Test fun editChangesMyMessageOnTheServer() {
        rest(me.token, "POST", "api/pv/${peer.id}/send", """{"content":"Escrito errado"}""")
        open()
        waitText("Escrito errado")
        longPress("Escrito errado")
        compose.onNodeWithText("Editar").performClick()
        // The edit field is found by its prefilled text, which separates it from the message box.
        compose.onNode(hasSetTextAction() and hasText("Escrito errado")).performTextReplacement("Escrito certo")
        compose.onNodeWithText("Salvar").performClick()
        waitText("Escrito certo")
        waitFor { serverHistory().any { it.second == "Escrito certo" } }
    }

    @Test fun deleteForMeHidesOnlyOnMySide() {
        peerSends("Some daqui")
        open()
        waitText("Some daqui")
        longPress("Some daqui")
        compose.onNodeWithText("Apagar para mim").performClick()
        waitGone("Some daqui")
        // The server still holds the message; "delete for me" only hides it on Ana's side.
        assertTrue(serverHistory().any { it.second == "Some daqui" })
    }

    @Test fun deleteForEveryoneClearsTheServerCopy() {
        rest(me.token, "POST", "api/pv/${peer.id}/send", """{"content":"Apague para todos"}""")
        open()
        waitText("Apague para todos")
        longPress("Apague para todos")
        compose.onNodeWithText("Apagar para todos").performClick()
        waitFor { serverHistory().none { it.second == "Apague para todos" } }
    }

    @Test fun forwardToASearchedUser() {
        // A third account whose name has a nanoTime suffix, so the search matches only this
        // account.
        val third = user("Caio ${System.nanoTime() % 1_000_000}")
        peerSends("Encaminhe")
        open()
        waitText("Encaminhe")
        longPress("Encaminhe")
        compose.onNodeWithText("Encaminhar").performClick()
        // The search takes "@" plus the name. "Enviar" shows up once a match is listed.
        compose.onNode(hasSetTextAction() and hasText("Buscar conversa", substring = true)).performTextInput("@" + third.name)
        waitText("Enviar")
        compose.onNodeWithText("Enviar").performClick()
        waitFor {
            // The forwarded text must appear in the third user's history with Ana.
            JsonParser.parseString(rest(third.token, "GET", "api/pv/${me.id}/messages")).asJsonObject["messages"].asJsonArray
                .any { it.asJsonObject["content"]?.asString == "Encaminhe" }
        }
    }

    @Test fun reportSendsPlainAndEncryptedReports() {
        val id = peerSends("Ofensiva")
        // A cached e2e message with a frank key, its id kept apart from the server message by
        // adding 1000.
        val e2e = Message(id + 1000, peer.id, null, null, me.id, "Cifrada", null, now(), e2e = true, frankKey = "fk")
        MessageCache.get(app).saveMessages(peer.id, listOf(e2e))
        open()
        waitText("Ofensiva")
        longPress("Ofensiva")
        compose.onNodeWithText("Denunciar").performClick()
        compose.onNodeWithText("Assédio / abuso").performClick()
        // The second node with the text "Denunciar" is the one clicked to send the report.
        compose.onAllNodes(hasText("Denunciar"))[1].performClick()
        waitText("Denúncia enviada")
        compose.onNodeWithText("Fechar").performClick()
        longPress("Cifrada")
        compose.onNodeWithText("Denunciar").performClick()
        waitText("Esta conversa é criptografada")
        compose.onAllNodes(hasText("Denunciar"))[1].performClick()
        waitText("Denúncia enviada")
        val mine = server.misc.reports.filter { it["by"] == me.id }
        // The plain report is stored as kind private with the chosen reason. The encrypted one,
        // sent without picking a reason, is stored as e2e with spam.
        assertEquals(listOf("private" to "harassment", "e2e" to "spam"), mine.map { it["kind"] to it["reason"] })
    }

    @Test fun blockingThePeerGoesBack() {
        peerSends("Chato")
        open()
        waitText("Chato")
        longPress("Chato")
        compose.onNodeWithText("Bloquear Bia Lima").performClick()
        compose.onNodeWithText("Bloquear").performClick()
        waitFor { backs.isNotEmpty() }
        // The server's account for Ana must list the peer as blocked.
        assertTrue(peer.id in server.accounts.get(me.id)!!.blocked)
    }

    @Test fun aRefusedBlockKeepsTheChatOpenAndSaysSo() {
        // Only the id changes; the token stays the real peer's.
        peer = User(Int.MAX_VALUE, peer.token, "Caio Ramos") // an account the server no longer has
        MessageCache.get(app).saveMessages(peer.id, listOf(Message(900_001, peer.id, null, null, me.id, "Ainda aqui", null, now())))
        open()
        waitText("Ainda aqui")
        longPress("Ainda aqui")
        compose.onNodeWithText("Bloquear Caio Ramos").performClick()
        compose.onNodeWithText("Bloquear").performClick()
        // The failed block must show an error and leave backs empty.
        waitText("Erro ao bloquear usuário")
        assertTrue(backs.isEmpty())
    }

    @Test fun clearingTheHistoryEmptiesScreenCacheAndQueue() {
        peerSends("Antiga")
        // A pending message with empty content shows that the queue, not only the history, is
        // cleared.
        MessageCache.get(app).addPending(peer.id, Message(-7, me.id, null, null, peer.id, "", null, now(), isPending = true))
        open()
        waitText("Antiga")
        compose.onNodeWithContentDescription("Limpar conversa").performClick()
        compose.onNodeWithText("Limpar tudo").performClick()
        waitText("Conversa limpa com sucesso")
        compose.onNodeWithText("Antiga").assertDoesNotExist()
        assertTrue(MessageCache.get(app).getMessages(peer.id).isEmpty() && MessageCache.get(app).getPending(peer.id).isEmpty())
        // The server copy, as Ana reads it, must be empty as well.
        assertTrue(JsonParser.parseString(rest(me.token, "GET", "api/pv/${peer.id}/messages")).asJsonObject["messages"].asJsonArray.isEmpty)
    }

    @Test fun titleOpensThePeersProfileSheet() {
        // Sets the peer's bio on the server; tapping the name must load it.
        rest(peer.token, "PATCH", "api/perfil", """{"display_name":"Bia Lima","bio":"Fotógrafa em Recife"}""")
        open()
        compose.onNodeWithText("Bia Lima").performClick()
        waitText("Fotógrafa em Recife")
    }

    @Test fun callButtonsStartVoiceAndVideoCalls() {
        val calls = mutableListOf<Pair<Int, String>>()
        open(onStartCall = { id, type -> calls += id to type })
        compose.onNodeWithContentDescription("Ligar").performClick()
        compose.onNodeWithContentDescription("Chamada de vídeo").performClick()
        // The voice button passes the type audio and the video button video, each with the peer's
        // id.
        assertEquals(listOf(peer.id to "audio", peer.id to "video"), calls)
    }

    @Test fun groupInviteInAMessageOpensTheGroup() {
        val codes = mutableListOf<String>()
        peerSends("Entra aqui https://fennotro.example/grupos/entrar/abc_123")
        open(onGroup = { codes += it })
        waitText("Entra aqui")
        compose.onNodeWithText("Entrar no grupo", substring = true).performClick()
        // The code after grupos/entrar/ in the link is what reaches onNavigateToGroup.
        assertEquals(listOf("abc_123"), codes)
    }

    @Test fun flushSendsQueuedTextsInOrderOnceAtATime() = runBlocking {
        val cache = MessageCache.get(app)
        listOf("primeira", "segunda").forEachIndexed { i, t ->
            cache.addPending(peer.id, Message(-10L - i, me.id, null, null, peer.id, t, null, now(), isPending = true))
        }
        val state = mutableStateOf(cache.getPending(peer.id))
        // With the flag true, nothing is sent and both texts stay queued. With it false, both go
        // out in order, the queue empties, the state has no pending messages left, and the cache
        // holds both in the same order.
        flushPending(AtomicBoolean(true), cache, peer.id, state)
        assertEquals(2, cache.getPending(peer.id).size)
        flushPending(AtomicBoolean(false), cache, peer.id, state)
        assertEquals(listOf("primeira", "segunda"), serverHistory().map { it.second })
        assertTrue(cache.getPending(peer.id).isEmpty() && state.value.none { it.isPending })
        assertEquals(listOf("primeira", "segunda"), cache.getMessages(peer.id).map { it.content })
    }

    @Test fun dateSeparatorsMarkEachDayOnce() {
        val day = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        // 86 400 000 ms is 24 hours, so this timestamp falls yesterday.
        val yesterday = day.format(Date(System.currentTimeMillis() - 86_400_000))
        val msgs = listOf(
            Message(1, peer.id, null, null, me.id, "velha", null, "2020-01-02 12:00:00"),
            Message(2, peer.id, null, null, me.id, "de ontem", null, yesterday),
            Message(3, peer.id, null, null, me.id, "de hoje", null, day.format(Date())),
            Message(4, peer.id, null, null, me.id, "hoje de novo", null, day.format(Date())),
        )
        compose.setContent {
            // Renders the list content straight into a LazyColumn, without ChatScreen, so the
            // separators alone are checked.
            androidx.compose.foundation.lazy.LazyColumn(content = ChatMessagesContent(mutableStateOf(msgs), mutableStateOf(null),
                mutableStateOf(null), mutableStateOf(false), me.id, msgs.associateBy { it.id }, peer.name, null, null))
        }
        // Four messages across three days: today's two share one "Hoje" separator, so each label
        // appears exactly once.
        listOf("02/01/2020", "Ontem", "Hoje").forEach { compose.onAllNodes(hasText(it)).assertCountEquals(1) }
    }

    @Test fun stickerFromTheSheetIsSent() {
        val png = okhttp3.MultipartBody.Builder().setType(okhttp3.MultipartBody.FORM)
            .addFormDataPart("image", "s.png", ByteArray(8).toRequestBody("image/png".toMediaType())).build()
        // Uploads a sticker to Ana's collection before the sheet opens.
        http.newCall(Request.Builder().url(server.baseUrl() + "api/stickers").header("Cookie", "sid=${me.token}").post(png).build()).execute().close()
        open()
        compose.onNodeWithContentDescription("Figurinhas").performClick()
        waitFor { compose.onAllNodes(hasContentDescription("Figurinha")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Figurinha").performClick()
        // Sent stickers must land under /uploads/sticker/.
        waitFor { lastSent()?.second?.contains("/uploads/sticker/") == true }
    }

    @Test fun aTappedLinkOpensTheInAppBrowserBehindItsSafetyScreen() {
        val url = page()
        // The peer sends the bare URL of the local page.
        peerSends(url)
        open()
        waitText(url)
        compose.onNodeWithText(url).performClick()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(BrowserActivity::class.java.name, started.component?.className)
        assertEquals(url, started.getStringExtra(BrowserActivity.EXTRA_URL))
        // EXTRA_TRUSTED false is what puts the browser's safety screen in front of the page.
        assertFalse(started.getBooleanExtra(BrowserActivity.EXTRA_TRUSTED, false))
    }

    @Test fun aDecryptedDocumentOpensThroughTheFileProvider() {
        val meta = sealedOnDevice("document", "application/pdf", "contrato.pdf")
        open()
        waitText("contrato.pdf")
        // The click is repeated until Robolectric records an activity start.
        waitFor { compose.onNodeWithText("contrato.pdf").performClick(); shadowOf(app).peekNextStartedActivity() != null }
        val view = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        // The file is served from cache/e2e_media, named after the media id with a pdf extension,
        // through the app's FileProvider authority, and read permission is granted.
        assertEquals("content://com.fennotro.app.provider/cache/e2e_media/${meta.id}.pdf", view.dataString)
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test fun aVideoOnThisDeviceIsSavedToTheGalleryFromTheSheet() {
        sealedOnDevice("video", "video/mp4", "praia.mp4")
        val gallery = java.io.ByteArrayOutputStream()
        // Registers a stream for the URI the first inserted video row is expected to get, so the
        // copied bytes can be read back.
        shadowOf(app.contentResolver).registerOutputStream(Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "1"), gallery)
        open()
        waitText("Vídeo")
        longPress("Vídeo")
        compose.onNodeWithText("Salvar na galeria").performClick()
        waitFor { shadowOf(Looper.getMainLooper()).idle(); ShadowToast.getTextOfLatestToast() == "Salvo na galeria" }
        assertEquals("praia.mp4", shadowOf(app.contentResolver).insertStatements.last().contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        // The gallery must receive exactly the 64 plain bytes that sealedOnDevice encrypted.
        assertEquals(ByteArray(64) { it.toByte() }.toList(), gallery.toByteArray().toList())
    }

    @Test fun aLinkShowsItsCardFromTheServersPreview() {
        val url = page()
        peerSends("Olha $url")
        open()
        waitText("Três dias de autores no cais")
        compose.onNodeWithText("Feira do livro").assertExists()
        // The relative og:image is resolved against the page URL, so /f becomes /capa.jpg on the
        // same host.
        assertEquals(url.replace("/f", "/capa.jpg"), LinkPreviewStore.get(url)!!.image)
    }

    @Test fun aStoryReplyShowsTheStoryPictureWithItsText() {
        val png = okhttp3.MultipartBody.Builder().setType(okhttp3.MultipartBody.FORM)
            .addFormDataPart("image", "s.png", ByteArray(8).toRequestBody("image/png".toMediaType())).build()
        val story = http.newCall(Request.Builder().url(server.baseUrl() + "api/stories/upload").header("Cookie", "sid=${me.token}").post(png).build())
            .execute().use { JsonParser.parseString(it.body!!.string()).asJsonObject["story"].asJsonObject["image_url"].asString }
        // A story reply is the story's full URL, a newline, then the text. Building it with
        // JsonObject escapes the newline.
        rest(peer.token, "POST", "api/pv/${me.id}/send", JsonObject().apply { addProperty("content", "${fullUrl(story)}\nQue lugar lindo") }.toString())
        open()
        waitText("Que lugar lindo")
        compose.onNodeWithContentDescription("Foto").assertExists()
        // The story URL is not shown as text, only as the picture described as "Foto".
        compose.onNodeWithText(story, substring = true).assertDoesNotExist()
    }

    @Test fun sendingStopsThePeersTypingLabel() {
        val frames = java.util.concurrent.LinkedBlockingQueue<String>()
        peerSocket = http.newWebSocket(Request.Builder().url(server.baseUrl().replace("http", "ws") + "ws/inbox")
            .header("Cookie", "sid=${peer.token}").build(), object : WebSocketListener() {
                // Collects every frame the peer's socket receives.
                override fun onMessage(webSocket: WebSocket, text: String) { frames += text }
            })
        WebSocketManager.connect()
        // Reads the server's presence while holding its monitor, until both users are online.
        waitFor { synchronized(server) { server.chat.online(me.id) && server.chat.online(peer.id) } }
        open()
        type("Já vou")
        // Sending must push a stop_typing frame from Ana to the peer.
        waitFor { frames.any { it.contains("\"stop_typing\"") && it.contains("\"from\":${me.id}") } }
    }
}
