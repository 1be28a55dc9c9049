/*
 * Stand-in for the Fennotro server, which cannot be had here. It serves, from memory, the
 * endpoints and socket frames the app calls (data/api/FennotroApi.kt, the raw URLs in
 * data/e2e and util/ErrorReporter, and ws/inbox), on an okhttp MockWebServer with a Dispatcher.
 * Tests start it in-process (FennotroStubServer.shared().start()); `main` runs it standalone.
 * Payments stay unpaid until a test calls markPaid(orderId); the published release is this
 * build's until a test calls publishRelease.
 */
package com.fennotro.stub.server

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.InetAddress
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import okio.ForwardingSource
import okio.buffer

class FennotroStubServer {
    private val mock = MockWebServer()
    private var started = false
    internal val gson = Gson()
    private val routes = mutableListOf<Route>()
    private val ids = HashMap<String, Long>()
    /** Uploaded bytes by the path handed back for them: path -> (content type, bytes). */
    internal val files = HashMap<String, Pair<String, ByteArray>>()

    internal val accounts = Accounts(this)
    internal val chat = Chat(this)
    internal val groups = Groups(this)
    internal val stories = Stories(this)
    internal val shop = Shop(this)
    internal val misc = Misc(this)

    init {
        listOf(accounts, chat, groups, stories, shop, misc).forEach { it.install() }
        mock.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        }
    }

    /** Starts once on 127.0.0.1 and returns the base url, e.g. "http://127.0.0.1:PORT/". */
    @Synchronized
    fun start(port: Int = 0): String {
        if (!started) { mock.start(InetAddress.getByName("127.0.0.1"), port); started = true }
        return baseUrl()
    }

    fun baseUrl(): String = "http://127.0.0.1:${mock.port}/"

    @Synchronized
    fun shutdown() { if (started) mock.shutdown(); started = false }

    /** The only way an order becomes paid: a test's own call, standing in for the payment provider. */
    fun markPaid(orderId: Long) = synchronized(this) { shop.markPaid(orderId) }

    /** Publishes a release of [version] with [notes] (a test's own call); null goes back to this build's. */
    fun publishRelease(version: String?, notes: String? = null) = synchronized(this) { misc.release = version?.let { it to notes } }

    // ---- routing ---------------------------------------------------------------------------

    internal class Route(val method: String, val regex: Regex, val auth: Boolean, val locked: Boolean, val handler: (Call) -> MockResponse)

    /**
     * Pattern segments: `#` is a number, `*` any one segment; matched against the path without its
     * leading slash. Handlers run under the server's lock unless [locked] is false (for ones that
     * wait on the network and touch no state).
     */
    internal fun route(method: String, pattern: String, auth: Boolean = true, locked: Boolean = true, handler: (Call) -> MockResponse) {
        val rx = pattern.split("/").joinToString("/") {
            when (it) { "#" -> "(-?\\d+)"; "*" -> "([^/]+)"; else -> Regex.escape(it) }
        }
        routes += Route(method, Regex(rx), auth, locked, handler)
    }

    private fun handle(request: RecordedRequest): MockResponse {
        mock.takeRequest(0, TimeUnit.MILLISECONDS) // MockWebServer keeps every request; drop its copy
        val path = request.requestUrl?.encodedPath?.removePrefix("/") ?: ""
        val route = routes.firstOrNull { it.method == request.method && it.regex.matches(path) }
        if (route != null && !route.locked) return serve(route, request, path)
        return synchronized(this) {
            when {
                path == "ws/inbox" -> chat.upgrade(request)
                files["/$path"] != null -> files["/$path"]!!.let { (type, bytes) ->
                    MockResponse().setHeader("Content-Type", type).setBody(Buffer().write(bytes))
                }
                route == null -> err(404, "Não encontrado")
                else -> serve(route, request, path)
            }
        }
    }

    private fun serve(route: Route, request: RecordedRequest, path: String): MockResponse {
        val call = Call(this, request, route.regex.matchEntire(path)!!.groupValues.drop(1))
        if (route.auth && call.user == null) return err(401, "Não autenticado")
        return try { route.handler(call) } catch (e: Refused) { err(e.code, e.message ?: "Erro") }
        catch (e: Exception) { e.printStackTrace(); err(500, "Erro interno: $e") }
    }

    // ---- shared helpers --------------------------------------------------------------------

    internal fun nextId(kind: String): Long { val n = (ids[kind] ?: 0L) + 1; ids[kind] = n; return n }

    internal fun json(body: Any?, code: Int = 200): MockResponse = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json; charset=utf-8").setBody(gson.toJson(body))

    internal fun ok(vararg pairs: Pair<String, Any?>): MockResponse = json(mapOf("ok" to true) + pairs)

    internal fun err(code: Int, message: String): MockResponse = json(mapOf("ok" to false, "error" to message), code)

    /** Keeps the bytes and returns the path they are served back at. */
    internal fun store(dir: String, name: String?, type: String?, bytes: ByteArray): String {
        val ext = name?.substringAfterLast('.', "")?.takeIf { it.length in 1..5 } ?: "bin"
        val path = "/uploads/$dir/${nextId("file")}.$ext"
        files[path] = (type ?: "application/octet-stream") to bytes
        return path
    }

    companion object {
        private var shared: FennotroStubServer? = null

        /** One started server per JVM, shared by every test. */
        @JvmStatic @Synchronized
        fun shared(): FennotroStubServer = shared ?: FennotroStubServer().also { it.start(); shared = it }

        private val iso = ThreadLocal.withInitial {
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        }
        internal fun time(ms: Long): String = iso.get().format(Date(ms))

        @JvmStatic
        fun main(args: Array<String>) {
            val url = FennotroStubServer().start(args.firstOrNull()?.toInt() ?: 0)
            println("Fennotro stand-in server at $url")
            Thread.currentThread().join()
        }
    }
}

/** An error answer: thrown by a handler, sent as {"ok":false,"error":message} with [code]. */
internal class Refused(val code: Int, message: String) : Exception(message)

internal fun refuse(code: Int, message: String): Nothing = throw Refused(code, message)

/** One part of a multipart body. */
internal class Part(val name: String, val fileName: String?, val type: String?, val bytes: ByteArray) {
    val text get() = String(bytes)
}

/** One request, acting as the user of its `sid` cookie. */
internal class Call(val s: FennotroStubServer, val req: RecordedRequest, val params: List<String>) {
    val body: ByteArray = req.body.readByteArray()
    val user: Account? = s.accounts.fromCookie(req.getHeader("Cookie"))
    val me: Account get() = user!!

    fun int(i: Int = 0) = params[i].toInt()
    fun long(i: Int = 0) = params[i].toLong()
    fun query(name: String): String? = req.requestUrl?.queryParameter(name)

    private val contentType = req.getHeader("Content-Type") ?: ""

    val form: Map<String, String> by lazy {
        if (!contentType.startsWith("application/x-www-form-urlencoded")) return@lazy emptyMap()
        val url = "http://x/?${String(body)}".toHttpUrl()
        url.queryParameterNames.associateWith { url.queryParameter(it) ?: "" }
    }

    val json: JsonObject by lazy {
        if (!contentType.contains("json")) JsonObject()
        else runCatching { JsonParser.parseString(String(body)).asJsonObject }.getOrNull() ?: refuse(400, "JSON inválido")
    }

    val parts: Map<String, Part> by lazy {
        val boundary = Regex("boundary=\"?([^\";]+)").find(contentType)?.groupValues?.get(1) ?: return@lazy emptyMap()
        val out = LinkedHashMap<String, Part>()
        // Fed through a small window: the reader searches its whole buffer for the boundary on
        // each read, which over one large in-memory buffer grows with the square of the size.
        val windowed = object : ForwardingSource(Buffer().write(body)) {
            override fun read(sink: Buffer, byteCount: Long) = super.read(sink, minOf(byteCount, 65_536L))
        }.buffer()
        MultipartReader(windowed, boundary).use { reader ->
            while (true) {
                val p = reader.nextPart() ?: break
                val cd = p.headers["Content-Disposition"] ?: continue
                val name = Regex("name=\"([^\"]*)\"").find(cd)?.groupValues?.get(1) ?: continue
                val file = Regex("filename=\"([^\"]*)\"").find(cd)?.groupValues?.get(1)
                out[name] = Part(name, file, p.headers["Content-Type"], p.body.readByteArray())
            }
        }
        out
    }

    /** A value from the form, the JSON body or a text part, whichever the request carries. */
    fun text(name: String): String? = form[name]
        ?: json.get(name)?.takeIf { !it.isJsonNull }?.let { if (it.isJsonPrimitive) it.asString else it.toString() }
        ?: parts[name]?.takeIf { it.fileName == null }?.text

    fun need(name: String): String = text(name) ?: refuse(400, "Campo obrigatório: $name")
    fun needInt(name: String): Int = need(name).toIntOrNull() ?: refuse(400, "Campo inválido: $name")
    fun file(vararg names: String): Part = names.firstNotNullOfOrNull { parts[it] } ?: refuse(400, "Arquivo ausente")
}

/** One area of the server: its state and its routes. */
internal abstract class Area(val s: FennotroStubServer) {
    abstract fun install()
}
