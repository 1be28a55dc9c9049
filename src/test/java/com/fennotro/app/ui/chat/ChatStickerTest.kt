package com.fennotro.app.ui.chat

import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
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
import androidx.compose.ui.test.assertCountEquals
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
import com.fennotro.app.data.model.Message
import com.fennotro.app.data.ws.WebSocketManager
import com.fennotro.stub.server.FennotroStubServer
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
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The one-to-one chat, run from ChatScreen against the stand-in server with a second user as the peer. */
@RunWith(RobolectricTestRunner::class)
/** Sending a sticker from the chat, in a class of its own so that it runs on a fresh app. */
class ChatStickerTest {
    @get:Rule val compose = createComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<MainApp>()
    private val server get() = FennotroStubServer.shared()
    private val http = OkHttpClient()

    private class User(val id: Int, val token: String, val name: String)
    private lateinit var me: User
    private lateinit var peer: User
    private var peerSocket: WebSocket? = null
    private val backs = mutableListOf<String>()

    @Before fun setUp() {
        System.setProperty("fennotro.server", server.baseUrl())
        me = user("Ana Souza")
        peer = user("Bia Lima")
        app.sessionStore.saveToken(me.token)
    }

    @After fun tearDown() {
        peerSocket?.close(1000, null)
        WebSocketManager.disconnect()
    }

    private fun user(name: String): User {
        val token = runBlocking {
            ApiClient.api.register(name, "", "u${System.nanoTime()}@exemplo.com", "segredo1", "true", "personal", "1990-05-01").token!!
        }
        val id = JsonParser.parseString(rest(token, "GET", "api/me")).asJsonObject["user"].asJsonObject["id"].asInt
        return User(id, token, name)
    }

    /** A raw request as [token]'s user: a JSON body, form fields, or none. */
    private fun rest(token: String, method: String, path: String, json: String? = null, form: Map<String, String>? = null): String {
        val body = json?.toRequestBody("application/json".toMediaType())
            ?: form?.let { f -> FormBody.Builder().apply { f.forEach { (k, v) -> add(k, v) } }.build() }
        val req = Request.Builder().url(server.baseUrl() + path).header("Cookie", "sid=$token").method(method, body).build()
        return http.newCall(req).execute().use { it.body!!.string() }
    }

    private fun serverHistoryTypes(): List<String> =
        JsonParser.parseString(rest(peer.token, "GET", "api/pv/${me.id}/messages")).asJsonObject["messages"].asJsonArray.map { it.asJsonObject["type"].asString }

    private fun peerSends(text: String): Long = JsonParser.parseString(
        rest(peer.token, "POST", "api/pv/${me.id}/send", """{"content":"$text"}""")
    ).asJsonObject["message"].asJsonObject["id"].asLong

    /** The conversation as the peer's server side holds it: (from, content, replyTo). */
    private fun serverHistory(): List<Triple<Int, String?, Long?>> =
        JsonParser.parseString(rest(peer.token, "GET", "api/pv/${me.id}/messages")).asJsonObject["messages"].asJsonArray.map {
            val o = it.asJsonObject
            Triple(o["from"].asInt, o["content"]?.takeIf { c -> !c.isJsonNull }?.asString, o["replyTo"]?.takeIf { r -> !r.isJsonNull }?.asLong)
        }

    /** What the system pickers and the camera hand back: a file picked from the device, or a photo. */
    private val picked = File.createTempFile("picked", ".bin").apply { writeBytes(ByteArray(64) { it.toByte() }) }
    private var pickedName = "picked.bin"
    private val pickers = object : ActivityResultRegistry() {
        override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
            val result: Any? = when (contract) {
                is ActivityResultContracts.TakePicturePreview -> Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
                else -> Uri.fromFile(File(picked.parentFile, pickedName).also { picked.copyTo(it, true) })
            }
            dispatchResult(requestCode, result)
        }
    }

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
        open()
        waitText("Nenhuma mensagem")
        compose.onNodeWithText("+").performClick()
        compose.onNodeWithText(item).performClick()
        waitText("Adicione uma legenda")
        compose.onAllNodes(hasSetTextAction()).onLast().performTextInput(caption)
        compose.onNodeWithText("Enviar").performClick()
    }

    private fun waitText(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun waitGone(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isEmpty()
    }

    private fun waitFor(check: () -> Boolean) = compose.waitUntil(15_000, check)

    private fun longPress(text: String) = compose.onNodeWithText(text, substring = true).performTouchInput { longClick() }

    private fun type(text: String) {
        compose.onNode(hasSetTextAction()).performTextInput(text)
        compose.onNodeWithText("➤").performClick()
    }

    private fun now() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())

    @Test fun stickerFromTheSheetIsSent() {
        val png = okhttp3.MultipartBody.Builder().setType(okhttp3.MultipartBody.FORM)
            .addFormDataPart("image", "s.png", ByteArray(8).toRequestBody("image/png".toMediaType())).build()
        http.newCall(Request.Builder().url(server.baseUrl() + "api/stickers").header("Cookie", "sid=${me.token}").post(png).build()).execute().close()
        open()
        compose.onNodeWithContentDescription("Figurinhas").performClick()
        waitFor { compose.onAllNodes(hasContentDescription("Figurinha")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Figurinha").performClick()
        waitFor { lastSent()?.second?.contains("/uploads/sticker/") == true }
    }
}
