/*
 * Stand-in server (see FennotroStubServer.kt): private messages, conversations, badges, the
 * ws/inbox socket (delivery, typing, reads, call signalling) and calls (pending offers, logs).
 */
package com.fennotro.stub.server

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import com.google.gson.JsonObject
import com.google.gson.JsonParser

internal class Msg(
    val id: Long, val from: Int, val to: Int, var content: String?, var imageUrl: String?,
    val type: String, val replyTo: Long?, val createdAt: Long = System.currentTimeMillis(),
) {
    var read = false
    var deletedForAll = false
    var editedAt: Long? = null
    val hiddenFor = HashSet<Int>()
    fun peerOf(me: Int) = if (from == me) to else from
}

private class PendingCall(val sdp: String?, val callType: String?, val callId: String?, val at: Long = System.currentTimeMillis())

internal class Chat(s: FennotroStubServer) : Area(s) {
    val msgs = ArrayList<Msg>()
    private val clearedUpTo = HashMap<Pair<Int, Int>, Long>()   // (me, peer) -> last cleared id
    private val hiddenUpTo = HashMap<Pair<Int, Int>, Long>()    // (me, peer) -> last id when hidden
    private val sockets = HashMap<Int, MutableSet<WebSocket>>()
    private val pending = HashMap<Pair<Int, Int>, PendingCall>() // (caller, callee) -> offer
    private val callLogs = HashMap<Int, MutableList<Map<String, Any?>>>()

    fun online(id: Int) = sockets[id]?.isNotEmpty() == true

    fun push(userId: Int, frame: Map<String, Any?>) {
        val text = s.gson.toJson(frame)
        sockets[userId]?.forEach { it.send(text) }
    }

    fun visible(m: Msg, me: Int) = me !in m.hiddenFor && m.id > (clearedUpTo[me to m.peerOf(me)] ?: 0L)

    fun json(m: Msg): Map<String, Any?> {
        val sender = s.accounts.get(m.from)
        return mapOf(
            "id" to m.id, "from" to m.from, "fromName" to sender?.name, "fromAvatar" to sender?.avatar, "to" to m.to,
            "content" to m.content.takeUnless { m.deletedForAll }, "imageUrl" to m.imageUrl.takeUnless { m.deletedForAll },
            "type" to m.type, "createdAt" to FennotroStubServer.time(m.createdAt), "isRead" to if (m.read) 1 else 0,
            "isDeletedForAll" to m.deletedForAll, "editedAt" to m.editedAt?.let { FennotroStubServer.time(it) },
            "replyTo" to m.replyTo,
        )
    }

    /** The kind of a message, from its content marker or the upload folder of its media. */
    private fun typeOf(content: String?, url: String?): String = when {
        content?.startsWith("\u0002call\u0002") == true -> "call"
        url == null -> "text"
        url.contains("/uploads/doc/") -> "document:" + (s.misc.fileNames[url] ?: "documento")
        else -> Regex("/uploads/(image|video|audio|sticker)/").find(url)?.groupValues?.get(1) ?: "media"
    }

    /** Stores a message from [from] to [to] and delivers it to both users' sockets. */
    fun send(from: Account, to: Int, content: String?, imageUrl: String?, replyTo: Long? = null): Msg {
        val peer = s.accounts.need(to)
        if (s.accounts.blockedBetween(from.id, peer.id)) refuse(403, "Não é possível enviar mensagens para este usuário")
        if (content.isNullOrEmpty() && imageUrl.isNullOrEmpty()) refuse(400, "Mensagem vazia")
        if (replyTo != null && msgs.none { it.id == replyTo && setOf(it.from, it.to) == setOf(from.id, to) })
            refuse(400, "Mensagem respondida não encontrada")
        val m = Msg(s.nextId("msg"), from.id, to, content, imageUrl?.ifEmpty { null }, typeOf(content, imageUrl), replyTo)
        msgs += m
        val frame = mapOf("type" to "dm", "message" to json(m))
        push(to, frame)
        if (to != from.id) push(from.id, frame)
        s.shop.autoReply(from, peer)
        return m
    }

    fun conversations(me: Account): List<Map<String, Any?>> {
        val last = LinkedHashMap<Int, Msg>()
        val unread = HashMap<Int, Int>()
        for (m in msgs) {
            if ((m.from != me.id && m.to != me.id) || !visible(m, me.id)) continue
            val peer = m.peerOf(me.id)
            last[peer] = m
            if (m.to == me.id && m.from != me.id && !m.read) unread[peer] = (unread[peer] ?: 0) + 1
        }
        return last.filter { (peer, m) -> m.id > (hiddenUpTo[me.id to peer] ?: 0L) }
            .entries.sortedByDescending { it.value.id }.mapNotNull { (peerId, m) ->
                val p = s.accounts.get(peerId) ?: return@mapNotNull null
                val story = s.stories.active(peerId, me).lastOrNull()
                mapOf(
                    "userId" to p.id, "name" to p.name, "avatar" to p.avatar, "unread" to (unread[peerId] ?: 0),
                    "lastMessage" to m.content.takeUnless { m.deletedForAll }, "lastImageUrl" to m.imageUrl.takeUnless { m.deletedForAll },
                    "lastAt" to FennotroStubServer.time(m.createdAt), "lastMsgType" to m.type, "lastSenderId" to m.from,
                    "lastIsRead" to if (m.read) 1 else 0, "hasStory" to if (story != null) 1 else 0,
                    "isOnline" to if (online(p.id)) 1 else 0, "isVerified" to if (p.activePlan != null) 1 else 0,
                    "verifiedType" to if (p.activePlan != null) "business" else null,
                    "tier" to if (p.isVip) "vip" else "free", "storyPreviewUrl" to story?.imageUrl,
                )
            }
    }

    /** Partners the user has exchanged messages with. */
    fun partners(me: Int): Set<Int> = msgs.filter { it.from == me || it.to == me }.map { it.peerOf(me) }.toSet() - me

    private fun ownMessage(c: Call): Msg {
        val m = msgs.firstOrNull { it.id == c.long() && (it.from == c.me.id || it.to == c.me.id) }
            ?: refuse(404, "Mensagem não encontrada")
        return m
    }

    override fun install() {
        s.route("GET", "api/pv/#/messages") { c ->
            val peer = c.int()
            val before = c.query("before")?.toLongOrNull() ?: Long.MAX_VALUE
            val page = msgs.filter {
                setOf(it.from, it.to) == setOf(c.me.id, peer) && it.id < before && visible(it, c.me.id)
            }.takeLast(50)
            s.json(mapOf("messages" to page.map { json(it) }))
        }
        s.route("POST", "api/pv/#/send") { c ->
            val m = send(c.me, c.int(), c.text("content"), c.text("imageUrl"), c.text("replyTo")?.toLongOrNull())
            s.json(mapOf("message" to json(m)))
        }
        s.route("POST", "api/pv/send") { c -> send(c.me, c.needInt("to"), c.text("content"), null); s.ok() }
        s.route("DELETE", "api/pv/message/#") { c ->
            val m = ownMessage(c)
            if (c.query("scope") == "me") m.hiddenFor += c.me.id
            else {
                if (m.from != c.me.id) refuse(403, "Só quem enviou pode apagar para todos")
                m.deletedForAll = true
                val frame = mapOf("type" to "msg-delete", "id" to m.id, "recipient_id" to m.to)
                push(m.to, frame); push(m.from, frame)
            }
            s.ok()
        }
        s.route("PATCH", "api/pv/message/#") { c ->
            val m = ownMessage(c)
            if (m.from != c.me.id || m.deletedForAll) refuse(403, "Só quem enviou pode editar")
            m.content = c.need("content")
            m.editedAt = System.currentTimeMillis()
            val frame = mapOf("type" to "msg-edit", "id" to m.id, "content" to m.content)
            push(m.to, frame); push(m.from, frame)
            s.ok()
        }
        for ((path, part) in listOf("send-image" to "image", "send-video" to "video")) {
            s.route("POST", "api/pv/#/$path") { c ->
                s.accounts.need(c.int())
                val f = c.file(part)
                val url = s.store(part, f.fileName, f.type, f.bytes)
                c.parts["thumbnail"]?.let { s.files[url.substringBeforeLast('.') + "_thumb.jpg"] = "image/jpeg" to it.bytes }
                s.json(mapOf("url" to url))
            }
        }
        s.route("POST", "api/pv/audio") { c ->
            val f = c.file("audio")
            s.json(mapOf("url" to s.store("audio", f.fileName, f.type, f.bytes)))
        }
        s.route("POST", "api/pv/document") { c ->
            val f = c.file("document")
            val url = s.store("doc", f.fileName, f.type, f.bytes)
            s.misc.fileNames[url] = f.fileName ?: "documento"
            s.ok("url" to url, "name" to (f.fileName ?: "documento"))
        }
        s.route("POST", "api/pv/mark-read") { c ->
            val peer = c.needInt("with")
            var any = false
            msgs.filter { it.from == peer && it.to == c.me.id && !it.read }.forEach { it.read = true; any = true }
            if (any) push(peer, mapOf("type" to "read", "by" to c.me.id))
            s.ok()
        }
        s.route("GET", "api/conversations") { c -> s.json(mapOf("conversations" to conversations(c.me))) }
        s.route("POST", "api/pv/conv/hide") { c ->
            val peer = c.needInt("partner")
            hiddenUpTo[c.me.id to peer] = msgs.lastOrNull { setOf(it.from, it.to) == setOf(c.me.id, peer) }?.id ?: 0L
            s.ok()
        }
        s.route("POST", "api/pv/clear-history") { c ->
            val peer = c.needInt("partner")
            clearedUpTo[c.me.id to peer] = msgs.lastOrNull()?.id ?: 0L
            s.ok()
        }
        s.route("GET", "api/badges") { c ->
            s.ok("chats" to conversations(c.me).count { (it["unread"] as Int) > 0 },
                "groups" to s.groups.mine(c.me).count { s.groups.unread(it, c.me.id) > 0 },
                "stories" to partners(c.me.id).count { p -> s.stories.active(p, c.me).any { c.me.id !in it.views } })
        }
        // calls
        s.route("GET", "api/calls/ice-servers") { _ ->
            s.json(mapOf("iceServers" to emptyList<Any>(), "sessionId" to "s${s.nextId("callsession")}"))
        }
        s.route("GET", "api/calls/pending/#") { c ->
            val p = pending[c.int() to c.me.id]?.takeIf { System.currentTimeMillis() - it.at < 60_000 }
                ?: return@route s.json(mapOf("ok" to false))
            s.ok("sdp" to p.sdp, "callType" to p.callType, "callId" to p.callId)
        }
        s.route("POST", "api/calls/reject") { c ->
            val caller = c.needInt("to")
            pending.remove(caller to c.me.id)
            push(caller, mapOf("type" to "call-reject", "from" to c.me.id, "to" to caller, "callId" to c.text("callId")))
            s.ok()
        }
        s.route("POST", "api/pv/call-log") { c ->
            val peer = s.accounts.need(c.needInt("to"))
            callLogs.getOrPut(c.me.id) { mutableListOf() } += mapOf(
                "id" to s.nextId("call"), "peer_id" to peer.id, "peer_name" to peer.name, "peer_avatar" to peer.avatar,
                "type" to c.need("type"), "status" to c.need("status"), "duration" to (c.text("duration")?.toIntOrNull() ?: 0),
                "created_at" to FennotroStubServer.time(System.currentTimeMillis()))
            s.ok()
        }
        s.route("GET", "api/profile/calls") { c -> s.json(mapOf("calls" to (callLogs[c.me.id] ?: emptyList()).reversed())) }
        s.route("POST", "api/profile/calls/clear") { c -> callLogs.remove(c.me.id); s.ok() }
        s.route("POST", "api/pv/call-msg") { c ->
            val content = listOf("", "call", c.need("type"), c.need("status"), c.text("duration") ?: "0").joinToString("\u0002")
            send(c.me, c.needInt("to"), content, null)
            s.ok()
        }
    }

    // ---- socket --------------------------------------------------------------------------

    fun upgrade(req: RecordedRequest): MockResponse {
        val me = s.accounts.fromCookie(req.getHeader("Cookie")) ?: return s.err(401, "Não autenticado")
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(s) {
                sockets.getOrPut(me.id) { LinkedHashSet() } += webSocket
            }
            override fun onMessage(webSocket: WebSocket, text: String) = synchronized(s) {
                val frame = runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull() ?: return
                try { onFrame(me, webSocket, frame) } catch (_: Refused) {}
            }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = gone(webSocket)
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone(webSocket)
            private fun gone(webSocket: WebSocket) = synchronized(s) {
                sockets[me.id]?.remove(webSocket)
                me.lastSeen = System.currentTimeMillis()
            }
        })
    }

    private fun onFrame(me: Account, ws: WebSocket, f: JsonObject) {
        val type = f.get("type")?.asString ?: return
        val to = f.get("to")?.takeIf { !it.isJsonNull }?.asInt
        when {
            type == "ping" -> ws.send("""{"type":"pong"}""")
            type in setOf("typing", "recording", "stop_typing") && to != null -> {
                if (f.get("is_group")?.asBoolean == true) {
                    val g = s.groups.get(to) ?: return
                    if (me.id !in g.members) return
                    g.members.keys.filter { it != me.id }.forEach {
                        push(it, mapOf("type" to type, "from" to me.id, "display_name" to me.name, "group_id" to g.id))
                    }
                } else if (!s.accounts.blockedBetween(me.id, to)) {
                    push(to, mapOf("type" to type, "from" to me.id, "display_name" to me.name))
                }
            }
            type.startsWith("call-") && to != null -> {
                if (s.accounts.blockedBetween(me.id, to)) {
                    push(me.id, mapOf("type" to "call-reject", "from" to to, "to" to me.id, "callId" to f.get("callId")?.takeIf { !it.isJsonNull }?.asString))
                    return
                }
                fun str(k: String) = f.get(k)?.takeIf { it.isJsonPrimitive }?.asString
                if (type == "call-offer") pending[me.id to to] = PendingCall(str("sdp"), str("callType"), str("callId"))
                else if (type in setOf("call-answer", "call-end", "call-reject", "call-busy")) {
                    pending.remove(me.id to to); pending.remove(to to me.id)
                }
                f.addProperty("from", me.id)
                val text = f.toString()
                sockets[to]?.forEach { it.send(text) }
            }
        }
    }
}
