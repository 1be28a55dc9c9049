package com.fennotro.app.ui.groups

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.fennotro.app.MainApp
import com.fennotro.app.data.api.ApiClient
import com.fennotro.app.data.model.User
import com.fennotro.stub.server.FennotroStubServer
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.robolectric.Shadows.shadowOf

/** Users of the stand-in server for the group tests: the app acts as one, the others call the server directly. */
internal class TestUser(val token: String, val id: Int, val name: String, val username: String)

/**
 * Helpers shared by the group tests. The app runs as one user, and the other users act by calling
 * the server directly.
 */
internal object GroupTestKit {
    /**
     * Looked up on every use rather than held, so no test keeps the application object of an
     * earlier one.
     */
    private val app get() = ApplicationProvider.getApplicationContext<MainApp>()
    /**
     * This client has no cookie jar, so each request carries only the sid cookie that call sets on
     * it.
     */
    private val plain = OkHttpClient()

    /**
     * The server is shared by every test in the run. Its address goes into the property the app's
     * client reads. It must be set before the first ApiClient call.
     */
    fun start() { System.setProperty("fennotro.server", FennotroStubServer.shared().start()) }

    fun register(name: String): TestUser {
        // Last nine digits of the clock, e.g. 1234567890123 gives "567890123". This makes the
        // username and email differ on each call against the shared server.
        val n = System.nanoTime().toString().takeLast(9)
        val r = runBlocking { ApiClient.api.register(name, "u$n", "u$n@ex.com", "segredo1", "true", "personal", "2000-01-01") }
        // Throws if registration gave no token. The id is read back through api/me using the new
        // token.
        val me = call(r.token!!, "GET", "api/me")["user"].asJsonObject
        return TestUser(r.token, me["id"].asInt, name, "u$n")
    }

    /** The app's own client (ApiClient, WebSocketManager) now acts as [u]. */
    fun actAs(u: TestUser) {
        app.sessionStore.saveToken(u.token)
        app.sessionStore.saveUser(User(u.id, u.name))
        // The first call of a session publishes the device's E2E key; done here, outside the screen's waits.
        runBlocking { ApiClient.api.getMe() }
    }

    /**
     * A body is given only when json is set. GET gets none, since OkHttp rejects a body on GET.
     * Other methods without json send "{}", because OkHttp requires a body for them.
     */
    fun call(token: String, method: String, path: String, json: String? = null): JsonObject {
        val body = json?.toRequestBody("application/json".toMediaType()) ?: if (method == "GET") null else "{}".toRequestBody("application/json".toMediaType())
        val req = Request.Builder().url(ApiClient.serverUrl("https://app.example/$path")).header("Cookie", "sid=$token").method(method, body).build()
        // The status code is not checked. Any reply, error or not, must parse as a JSON object, or
        // this throws.
        return plain.newCall(req).execute().use { JsonParser.parseString(it.body!!.string()).asJsonObject }
    }

    fun call(u: TestUser, method: String, path: String, json: String? = null) = call(u.token, method, path, json)

    /** A group of [owner]'s with [members] joined through its invite link; returns (id, invite code). */
    fun group(owner: TestUser, name: String, vararg members: TestUser): Pair<Int, String> {
        // The name goes into the JSON without escaping, so it must hold no quotes or backslashes.
        val g = call(owner, "POST", "api/grupos", """{"name":"$name"}""")["group"].asJsonObject
        val code = g["invite_code"].asString
        // Each member joins with its own session, by the group's invite code.
        members.forEach { call(it, "POST", "api/grupos/invite/$code/entrar") }
        return g["id"].asInt to code
    }

    /**
     * The text is not escaped either. It returns the id of the new message.
     */
    fun send(u: TestUser, groupId: Int, text: String): Long =
        call(u, "POST", "api/grupos/$groupId/enviar", """{"content":"$text"}""")["message"].asJsonObject["id"].asLong

    /** Connects [owner]'s Mercado Pago account the way the provider page does. */
    fun connectMp(owner: TestUser) {
        val url = call(owner, "POST", "api/payouts/mp/start")["url"].asString
        // Fetching the returned URL does what the provider page would. Only the response is
        // closed; its body is not read.
        plain.newCall(Request.Builder().url(url).build()).execute().close()
    }

    /**
     * Gives up after 30 s. Pass substring to match part of a node's text.
     */
    fun <A : ComponentActivity> waitFor(rule: AndroidComposeTestRule<ActivityScenarioRule<A>, A>, text: String, substring: Boolean = false) =
        rule.waitUntil(30_000) { rule.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

    fun <A : ComponentActivity> gone(rule: AndroidComposeTestRule<ActivityScenarioRule<A>, A>, text: String, substring: Boolean = false) =
        rule.waitUntil(30_000) { rule.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isEmpty() }

    /** Answers the picker the screen just opened with a small image file, as the system picker would. */
    fun pickFile(activity: Activity, name: String = "foto.jpg", bytes: ByteArray = byteArrayOf(-1, -40, -1, -32, 1, 2, 3)) {
        val f = File(activity.cacheDir, name).apply { writeBytes(bytes) }
        // Must follow the click that opened the picker. If nothing was started for a result, this
        // is null and the next line throws.
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
    }
}
