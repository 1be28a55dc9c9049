package com.fennotro.app.ui

import androidx.test.core.app.ApplicationProvider
import com.fennotro.app.MainApp
import com.fennotro.app.data.ws.WebSocketManager
import com.fennotro.stub.server.FennotroStubServer
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/** Accounts on the shared stand-in server, the app signed in as one of them, and peers on raw sockets. */
object StubSession {
    /**
     * On first use this sets the server property, so the app's client points at the same server.
     */
    val server: FennotroStubServer by lazy {
        FennotroStubServer.shared().also { System.setProperty("fennotro.server", it.baseUrl()) }
    }
    private val http = OkHttpClient()

    class Account(val id: Int, val token: String)

    fun register(name: String): Account {
        // A random UUID keeps each e-mail unique on the shared server.
        val form = FormBody.Builder().add("display_name", name).add("email", "${UUID.randomUUID()}@teste.com")
            .add("password", "segredo123").add("agree", "true").build()
        val token = call(Request.Builder().url(server.baseUrl() + "api/auth/register").post(form).build())
            .get("token").asString
        // The id is read from /api/me, because register returns only the token.
        return Account(get("api/me", token).getAsJsonObject("user").get("id").asInt, token)
    }

    /** Registers [name] and signs the app in as that account, with its socket open. */
    fun signIn(name: String): Account {
        val a = register(name)
        ApplicationProvider.getApplicationContext<MainApp>().sessionStore.saveToken(a.token)
        // Disconnecting first makes connect open a new socket with the new token.
        WebSocketManager.disconnect()
        WebSocketManager.connect()
        return a
    }

    fun get(path: String, token: String): JsonObject =
        call(Request.Builder().url(server.baseUrl() + path).header("Cookie", "sid=$token").build())

    /**
     * The body must be a JSON object, or parsing throws.
     */
    private fun call(req: Request): JsonObject = http.newCall(req).execute().use {
        JsonParser.parseString(it.body!!.string()).asJsonObject
    }

    /** Another user on their own socket, driven by the test. */
    class Peer(val account: Account) {
        private val frames = LinkedBlockingQueue<JsonObject>()
        private val ws: WebSocket = http.newWebSocket(
            Request.Builder().url(server.baseUrl().replaceFirst("http", "ws") + "ws/inbox")
                .header("Cookie", "sid=${account.token}").build(),
            object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) {
                    // Frames arrive on OkHttp's thread, and the queue hands them to the test
                    // thread.
                    frames += JsonParser.parseString(text).asJsonObject
                }
                override fun onOpen(webSocket: WebSocket, response: Response) {}
            })

        /** The next frame of [type] received so far, dropping others before it; null if none yet. */
        fun poll(type: String): JsonObject? {
            // This never blocks. Frames of other types before the match are discarded.
            while (true) {
                val f = frames.poll() ?: return null
                if (f.get("type")?.asString == type) return f
            }
        }

        fun send(frame: JsonObject) { ws.send(frame.toString()) }
        /**
         * Close code 1000 is a normal closure.
         */
        fun close() { ws.close(1000, null) }
    }
}
