/*
 * Keeps one OkHttp WebSocket to the inbox endpoint alive while the app wants it, and turns each
 * incoming JSON frame into a WsEvent published on a shared flow. init must run first, because
 * connect reads the session token from the store it sets. Outgoing frames go through send or
 * sendRaw. Only call signalling is queued while offline, and it is flushed when the socket opens.
 * Three things drive reconnection: the listener's failure and close callbacks schedule delayed
 * retries, a 20-second loop catches silent or stalled sockets, and a network callback forces a
 * fresh handshake when the default network changes.
 */
package com.fennotro.app.data.ws

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.fennotro.app.data.SessionStore
import com.fennotro.app.data.api.ApiClient
import com.fennotro.app.data.e2e.E2E
import com.fennotro.app.data.e2e.E2EInterceptor
import com.fennotro.app.data.model.GroupMessage
import com.fennotro.app.data.model.IceCandidateData
import com.fennotro.app.data.model.Message
import com.fennotro.app.data.model.WsEvent
import com.fennotro.app.util.ErrorReporter
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

object WebSocketManager {

    /**
     * Set only by init; connect throws UninitializedPropertyAccessException if it runs before
     * init.
     */
    private lateinit var sessionStore: SessionStore
    private val gson = Gson()
    /**
     * SupervisorJob keeps one failed coroutine from cancelling the ping loop or reconnect jobs
     * that share this scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * The only socket whose callbacks are acted on; the listener compares each callback's socket
     * against it by identity.
     */
    @Volatile private var ws: WebSocket? = null
    @Volatile private var isOpen = false
    private var reconnectJob: Job? = null
    private var pingJob: Job? = null
    /**
     * Each entry pairs the enqueue time in milliseconds with the JSON text, so flushPending can
     * drop entries that have gone stale.
     */
    private val pending = ConcurrentLinkedQueue<Pair<Long, String>>()

    // Intenção de manter conectado; enquanto for true, reconectamos sempre.
    @Volatile private var wantConnected = false
    /**
     * Counts consecutive failures and sets the backoff exponent; onOpen resets it, and so does a
     * network arriving while the socket is closed.
     */
    @Volatile private var failures = 0
    /**
     * Updated on open and on every frame from the current socket; the ping loop treats more than
     * 45 s of silence, over two 20 s ping intervals, as a dead link.
     */
    @Volatile private var lastRxAt = 0L
    @Volatile private var connectStartedAt = 0L   // quando o handshake começou (0 = parado)
    @Volatile private var lastNetwork: Network? = null

    /**
     * With no replay and no subscribers, emitted events are dropped; the 64-slot buffer absorbs
     * bursts for slow collectors before emit suspends.
     */
    private val _events = MutableSharedFlow<WsEvent>(extraBufferCapacity = 64)
    val events: SharedFlow<WsEvent> = _events

    fun init(store: SessionStore) {
        sessionStore = store
    }

    @Synchronized
    fun connect() {
        // Without a token it returns before setting wantConnected, so nothing will try to
        // reconnect.
        val token = sessionStore.token ?: return
        wantConnected = true
        // Any delayed retry is superseded by this call.
        reconnectJob?.cancel()
        // Já conectado, ou handshake em andamento há pouco tempo? Não recriar.
        if (ws != null && (isOpen || System.currentTimeMillis() - connectStartedAt < 10_000L)) return
        // A handshake older than 10 s is abandoned: a second connect at 4 s returns early, but one
        // at 12 s that still has no open socket cancels it and starts over.
        ws?.cancel()
        isOpen = false
        connectStartedAt = System.currentTimeMillis()
        val request = Request.Builder()
            .url(ApiClient.serverUrl("wss://app.example/ws/inbox"))
            .addHeader("Cookie", "sid=$token")
            .build()
        // ws is assigned before any callback can arrive, so the listener's identity checks accept
        // this socket and ignore the cancelled one.
        ws = ApiClient.sharedOkHttpClient().newWebSocket(request, listener)
        // Restarts the watchdog loop; startPing cancels the previous one.
        startPing()
    }

    @Synchronized
    fun disconnect() {
        // Cleared first so the ping loop, scheduleReconnect and forceReconnect all become no-ops.
        wantConnected = false
        reconnectJob?.cancel()
        pingJob?.cancel()
        ws?.close(1000, null)
        // Because ws is nulled, the listener's identity check ignores this socket's closing
        // callbacks.
        ws = null
        isOpen = false
        // Queued call signalling is discarded rather than sent on a later connection.
        pending.clear()
    }

    fun send(obj: Any) {
        val json = gson.toJson(obj)
        val socket = ws
        // socket.send returns false when OkHttp will not accept the frame, so that case falls
        // through to the offline path.
        if (socket != null && isOpen && socket.send(json)) return
        // Offline: só sinalização de chamada tem janela curta pra reenviar.
        if (json.contains("\"type\":\"call-")) {
            pending.add(System.currentTimeMillis() to json)
            // connect may return early if a handshake started less than 10 s ago; the queue then
            // waits for that handshake's onOpen.
            if (wantConnected) connect()
        }
    }

    /**
     * Fire-and-forget: nothing is queued and the send result is ignored, which suits transient
     * indicators and pings.
     */
    internal fun sendRaw(text: String) {
        val socket = ws
        if (socket != null && isOpen) socket.send(text)
    }

    fun sendTyping(to: Int) {
        sendRaw("""{"type":"typing","to":$to}""")
    }

    fun sendStopTyping(to: Int) {
        sendRaw("""{"type":"stop_typing","to":$to}""")
    }

    fun sendRecording(to: Int) {
        sendRaw("""{"type":"recording","to":$to}""")
    }

    /**
     * Group indicators reuse the direct "typing" type and add is_group, so the id in "to" is read
     * as a group.
     */
    fun sendGroupTyping(groupId: Int) {
        sendRaw("""{"type":"typing","to":$groupId,"is_group":true}""")
    }

    fun sendGroupRecording(groupId: Int) {
        sendRaw("""{"type":"recording","to":$groupId,"is_group":true}""")
    }

    /**
     * Drains the whole queue. An entry queued at 0 s goes out if the socket opens at 25 s and is
     * silently dropped if it opens at 31 s.
     */
    private fun flushPending(socket: WebSocket) {
        val now = System.currentTimeMillis()
        while (true) {
            val (ts, text) = pending.poll() ?: break
            if (now - ts <= 30_000L) socket.send(text)
        }
    }

    private fun startPing() {
        pingJob?.cancel()
        pingJob = scope.launch {
            while (isActive) {
                delay(20_000L)
                // Skips the checks without ending the loop, so monitoring resumes if wantConnected
                // turns true again.
                if (!wantConnected) continue
                val now = System.currentTimeMillis()
                // Branch order matters: a silent open socket is replaced before any ping is sent,
                // and the handshake branch only applies while connectStartedAt marks one in
                // progress.
                when {
                    // Conexão aberta mas morta (silenciosa)? Derruba e reconecta.
                    isOpen && now - lastRxAt > 45_000L -> forceReconnect()
                    // Conexão aberta e saudável: mantém viva.
                    isOpen -> sendRaw("""{"type":"ping"}""")
                    // Handshake pendurado há muito tempo? Derruba e tenta outra vez.
                    connectStartedAt > 0L -> {
                        // A handshake gets 15 s here, although a direct connect call already
                        // replaces one older than 10 s.
                        if (now - connectStartedAt > 15_000L) forceReconnect()
                    }
                    // Sem conexão e sem handshake em curso? Reconecta.
                    reconnectJob?.isActive != true -> forceReconnect()
                }
            }
        }
    }

    /** Derruba a conexão atual e faz handshake limpo. */
    @Synchronized
    fun forceReconnect() {
        // After disconnect this does nothing, so stray callbacks cannot revive the link.
        if (!wantConnected) return
        ws?.cancel()
        ws = null
        isOpen = false
        // Nulling ws and zeroing connectStartedAt defeats connect's early-return guard, so a new
        // handshake always starts.
        connectStartedAt = 0L
        connect()
    }

    /** Reconecta limpo quando a rede muda (Wi-Fi ↔ dados). */
    fun watchNetwork(context: Context) {
        // A missing or differently typed service leaves network watching off.
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return
        // If registration throws, the exception is swallowed and no network callback is installed.
        try {
            cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    val prev = lastNetwork
                    lastNetwork = network
                    if (!wantConnected) return
                    // A switch to a different network forces a new handshake. The first network
                    // seen, or the same one returning while closed, resets backoff first.
                    if (prev != null && prev != network) forceReconnect()
                    else if (!isOpen) { failures = 0; forceReconnect() }
                }
                override fun onLost(network: Network) {
                    // Only the flag changes. Because connectStartedAt is 0 after an open, the ping
                    // loop's last branch calls forceReconnect if no retry is pending.
                    if (network == lastNetwork) isOpen = false
                }
            })
        } catch (_: Exception) {}
    }

    private fun scheduleReconnect(delayMs: Long) {
        if (!wantConnected) return
        reconnectJob?.cancel()
        // Only one delayed retry exists at a time; a newer schedule replaces the older one.
        reconnectJob = scope.launch {
            delay(delayMs)
            connect()
        }
    }

    private val listener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            // Ignora callbacks de um socket antigo já substituído/cancelado.
            if (webSocket !== ws) { webSocket.cancel(); return }
            // Marks the handshake finished, so the ping loop's 15 s stall check no longer applies.
            isOpen = true
            connectStartedAt = 0L
            lastRxAt = System.currentTimeMillis()
            failures = 0
            // Queued call signalling is sent before listeners hear Connected.
            flushPending(webSocket)
            // Avisa os ouvintes que a conexão abriu.
            scope.launch(start = CoroutineStart.UNDISPATCHED) { _events.emit(WsEvent.Connected) }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            // Frames from replaced sockets are ignored and do not refresh lastRxAt.
            if (webSocket !== ws) return
            lastRxAt = System.currentTimeMillis()
            try {
                // Non-object frames make asJsonObject throw; that error and any parse error are
                // swallowed, so the frame is skipped.
                val json = JsonParser.parseString(text).asJsonObject
                val event = parseEvent(json) ?: return
                // Started on the socket's own thread, so events are emitted in arrival order.
                scope.launch(start = CoroutineStart.UNDISPATCHED) { _events.emit(event) }
            } catch (_: Exception) {}
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            // Callbacks from superseded sockets must not trigger a retry for the live one.
            if (webSocket !== ws) return
            isOpen = false
            connectStartedAt = 0L
            // Só reporta rejeição de handshake (HTTP != 101); falha de rede não é reportada.
            if (response != null && response.code != 101) {
                ErrorReporter.report("ws", "Conexão em tempo real recusada: HTTP ${response.code}", t.toString())
            }
            // Backoff: 1s → 2s → 4s → 8s → máx 15s.
            val delayMs = minOf(15_000L, 1_000L shl minOf(failures, 4))
            // The delay is computed before the increment: failures 0 gives 1 s, 3 gives 8 s, and 4
            // or more gives 16 s capped at 15 s. Queued call signalling shortens the wait to 500
            // ms.
            failures++
            scheduleReconnect(if (pending.isNotEmpty()) 500L else delayMs)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            if (webSocket !== ws) return
            isOpen = false
            connectStartedAt = 0L
            // A normal 1000 close schedules nothing here; while wantConnected stays true, the ping
            // loop's last branch reconnects within 20 s.
            if (code != 1000) scheduleReconnect(1_000L)
        }
    }

    private fun parseEvent(json: JsonObject): WsEvent? {
        return when (json.get("type")?.asString) {
            "dm" -> {
                json.get("message")?.let { E2EInterceptor.decryptMessage(it) }
                val msg = gson.fromJson(json.get("message"), Message::class.java) ?: return null
                WsEvent.ChatMsg(msg.from, msg.to, msg)
            }
            "typing" -> {
                val from = json.get("from")?.asInt ?: return null
                // The name falls back from display_name to name to an empty string; group_id 0
                // marks a direct chat.
                val name = json.get("display_name")?.asString ?: json.get("name")?.asString ?: ""
                val gid = json.get("group_id")?.asInt ?: 0
                WsEvent.Typing(from, name, gid)
            }
            "recording" -> {
                val from = json.get("from")?.asInt ?: return null
                val name = json.get("display_name")?.asString ?: json.get("name")?.asString ?: ""
                val gid = json.get("group_id")?.asInt ?: 0
                WsEvent.Recording(from, name, gid)
            }
            "read" -> {
                // Servers may send the reader as "by" or "from"; if neither is present the frame
                // is dropped.
                val by = json.get("by")?.asInt ?: json.get("from")?.asInt ?: return null
                WsEvent.Read(by)
            }
            "group-msg" -> {
                val msg = gson.fromJson(json.get("message"), GroupMessage::class.java) ?: return null
                val gid = json.get("group_id")?.asInt ?: return null
                WsEvent.GroupMsg(gid, msg)
            }
            "group-read" -> {
                val gid = json.get("group_id")?.asInt ?: return null
                val by = json.get("by")?.asInt ?: return null
                WsEvent.GroupRead(gid, by)
            }
            "msg-delete" -> WsEvent.MsgDelete(json.get("id")?.asLong ?: return null)
            "pong" -> WsEvent.Pong
            "msg-edit" -> {
                val rawContent = json.get("content")?.asString ?: return null
                val decryptedContent = if (E2E.isEncrypted(rawContent)) {
                    // Content that cannot be decrypted is replaced with a fixed placeholder text
                    // rather than dropping the event.
                    E2E.decrypt(rawContent)?.text ?: "🔒 Mensagem protegida de um aparelho anterior"
                } else rawContent
                WsEvent.MsgEdit(json.get("id")?.asLong ?: return null, decryptedContent)
            }
            "call-offer", "call-answer", "call-ice", "call-end",
            "call-reject", "call-busy", "call-reanswer", "call-reoffer" -> {
                // A JSON null candidate becomes Kotlin null instead of failing the Gson
                // conversion.
                val candidate = json.get("candidate")?.let {
                    if (!it.isJsonNull) gson.fromJson(it, IceCandidateData::class.java) else null
                }
                // from and to are required. The optional strings map JSON null to Kotlin null, and
                // a blank callId also becomes null.
                WsEvent.CallSignal(
                    type       = json.get("type").asString,
                    from       = json.get("from")?.asInt ?: return null,
                    to         = json.get("to")?.asInt ?: return null,
                    fromName   = json.get("fromName")?.takeIf { !it.isJsonNull }?.asString,
                    fromAvatar = json.get("fromAvatar")?.takeIf { !it.isJsonNull }?.asString,
                    callType   = json.get("callType")?.takeIf { !it.isJsonNull }?.asString,
                    sdp        = json.get("sdp")?.takeIf { !it.isJsonNull }?.asString,
                    candidate  = candidate,
                    callId     = json.get("callId")?.takeIf { !it.isJsonNull }?.asString
                                    ?.takeIf { it.isNotBlank() },
                )
            }
            else -> null
        }
    }
}
