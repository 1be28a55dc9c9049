/*
 * Stand-in server (see FennotroStubServer.kt): E2E keys, story audience, key backups, E2E media and
 * checks, stickers, link checks, previews and reports, user reports, feedback, error reports and
 * apk meta.
 */
package com.fennotro.stub.server

import java.util.Base64
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

internal class Misc(s: FennotroStubServer) : Area(s) {
    /** Original file names of uploaded documents, by url. */
    val fileNames = HashMap<String, String>()
    private val keys = HashMap<Int, LinkedHashMap<String, String>>()   // user -> device id -> public key
    private val backups = HashMap<Int, String>()
    private val checks = ArrayList<Triple<Int, String, Int>>()         // user, kind, bytes
    /** The release a test published (version, notes); null publishes the app build on the classpath. */
    var release: Pair<String, String?>? = null
    private val stickers = HashMap<Int, MutableList<Map<String, Any?>>>()
    private val linkReports = ArrayList<Triple<Int, String, String>>()
    val reports = ArrayList<Map<String, Any?>>()
    private val feedback = ArrayList<Map<String, Any?>>()
    private val errors = ArrayList<String>()
    private val fetcher by lazy {
        OkHttpClient.Builder().connectTimeout(3, TimeUnit.SECONDS).readTimeout(3, TimeUnit.SECONDS).build()
    }

    private fun devices(uid: Int) = (keys[uid] ?: emptyMap<String, String>()).map { (d, k) -> mapOf("device_id" to d, "public_key" to k) }

    private fun report(c: Call, kind: String, vararg fields: Pair<String, Any?>) {
        reports += mapOf("by" to c.me.id, "kind" to kind, "at" to System.currentTimeMillis()) + fields
    }

    override fun install() {
        s.route("POST", "api/e2e/keys") { c ->
            val device = c.need("device_id")
            val key = c.need("public_key")
            if (runCatching { Base64.getDecoder().decode(key) }.isFailure) refuse(400, "Chave inválida")
            keys.getOrPut(c.me.id) { LinkedHashMap() }[device] = key
            s.ok()
        }
        s.route("GET", "api/e2e/keys/#") { c -> s.accounts.need(c.int()); s.ok("devices" to devices(c.int())) }
        s.route("DELETE", "api/e2e/keys/*") { c ->
            keys[c.me.id]?.remove(c.params[0]) ?: refuse(404, "Aparelho não encontrado")
            s.ok()
        }
        s.route("POST", "api/e2e/story-audience") { c ->
            val mentions = c.json.getAsJsonArray("mentions")?.map { it.asInt } ?: emptyList()
            val audience = (listOf(c.me.id) + s.chat.partners(c.me.id) + mentions).distinct()
                .filter { it == c.me.id || !s.accounts.blockedBetween(c.me.id, it) }
            s.ok("devices" to audience.flatMap { uid -> devices(uid).map { mapOf("user_id" to uid) + it } })
        }
        s.route("PUT", "api/e2e/backup") { c -> backups[c.me.id] = c.need("blob"); s.ok() }
        s.route("GET", "api/e2e/backup") { c ->
            val blob = backups[c.me.id] ?: return@route s.err(404, "Nenhum backup")
            s.ok("blob" to blob)
        }
        s.route("POST", "api/e2e/check") { c ->
            val f = c.file("file")
            checks += Triple(c.me.id, c.text("kind") ?: "", f.bytes.size)
            s.json(mapOf("allowed" to true))
        }
        s.route("POST", "api/e2e/media") { c ->
            val f = c.file("file")
            val path = "/media/e2e/${s.nextId("file")}.bin"
            s.files[path] = "application/octet-stream" to f.bytes
            s.json(mapOf("url" to path))
        }
        // stickers
        s.route("GET", "api/stickers") { c -> s.json(mapOf("stickers" to (stickers[c.me.id] ?: emptyList()))) }
        s.route("POST", "api/stickers") { c ->
            val url = c.parts["image"]?.let { s.store("sticker", it.fileName, it.type, it.bytes) }
                ?: c.text("webpBase64")?.let { s.store("sticker", "s.webp", "image/webp", Base64.getDecoder().decode(it)) }
                ?: refuse(400, "Imagem ausente")
            stickers.getOrPut(c.me.id) { mutableListOf() } += mapOf("id" to s.nextId("sticker").toInt(), "url" to url)
            s.ok("url" to url)
        }
        s.route("DELETE", "api/stickers/#") { c ->
            if (stickers[c.me.id]?.removeIf { it["id"] == c.int() } != true) refuse(404, "Figurinha não encontrada")
            s.ok()
        }
        // links
        s.route("GET", "api/link/check") { c ->
            val url = c.query("url")?.trim()?.let { if (it.contains("://")) it else "https://$it" }?.toHttpUrlOrNull()
                ?: return@route s.json(mapOf("ok" to false, "error" to "Link inválido"), 400)
            val reasons = mutableListOf<String>()
            var level = "safe"
            if (!url.isHttps) { reasons += "O site não usa conexão segura (HTTPS)"; level = "warn" }
            if (Regex("[\\d.]+|\\[.*]").matches(url.host)) { reasons += "Endereço IP no lugar de um domínio"; level = "warn" }
            if (url.host.split('.').any { it.startsWith("xn--") }) { reasons += "Domínio com caracteres disfarçados"; level = "danger" }
            if (linkReports.any { it.second.toHttpUrlOrNull()?.host == url.host }) { reasons += "Denunciado por usuários"; level = "danger" }
            s.ok("level" to level, "reasons" to reasons, "domain" to url.host, "https" to url.isHttps)
        }
        s.route("POST", "api/link/report") { c ->
            val url = c.need("url")
            if (url.toHttpUrlOrNull() == null) refuse(400, "Link inválido")
            linkReports += Triple(c.me.id, url, c.need("reason"))
            s.ok()
        }
        s.route("GET", "api/link-preview", locked = false) { c ->
            val url = c.query("url")?.toHttpUrlOrNull() ?: return@route s.json(mapOf("ok" to false, "error" to "Link inválido"), 400)
            val html = runCatching {
                fetcher.newCall(Request.Builder().url(url).build()).execute().use { if (it.isSuccessful) it.body?.string()?.take(200_000) else null }
            }.getOrNull() ?: return@route s.json(mapOf("ok" to false, "error" to "Página indisponível", "domain" to url.host))
            fun meta(p: String) = Regex("<meta[^>]+(?:property|name)=[\"']$p[\"'][^>]*content=[\"']([^\"']*)", RegexOption.IGNORE_CASE)
                .find(html)?.groupValues?.get(1)
            val title = meta("og:title") ?: Regex("<title[^>]*>([^<]*)", RegexOption.IGNORE_CASE).find(html)?.groupValues?.get(1)?.trim()
            s.ok("title" to title, "description" to (meta("og:description") ?: meta("description")),
                "image" to meta("og:image")?.let { url.resolve(it)?.toString() }, "domain" to url.host,
                "suspicious" to url.host.split('.').any { it.startsWith("xn--") })
        }
        // reports, feedback, errors
        s.route("POST", "api/report") { c ->
            report(c, c.need("kind"), "ref_id" to c.need("ref_id").toLong(), "reason" to c.need("reason"), "description" to c.text("description"))
            s.ok()
        }
        s.route("POST", "api/report/e2e") { c ->
            val messages = c.json.getAsJsonArray("messages") ?: refuse(400, "Campo obrigatório: messages")
            report(c, "e2e", "reported_id" to c.needInt("reported_id"), "message_id" to c.need("message_id").toLong(),
                "reason" to c.need("reason"), "description" to c.text("description"), "messages" to messages.toString())
            s.ok()
        }
        s.route("POST", "api/report/e2e-story") { c ->
            val f = c.file("file")
            report(c, "e2e-story", "story_id" to c.need("story_id"), "reason" to c.need("reason"), "caption" to c.text("caption"),
                "fk" to c.text("fk"), "file" to s.store("report", f.fileName, f.type, f.bytes))
            s.ok()
        }
        s.route("POST", "api/report/e2e-media") { c ->
            val f = c.file("file")
            report(c, "e2e-media", "message_id" to c.need("message_id"), "reported_id" to c.need("reported_id"), "reason" to c.need("reason"),
                "caption" to c.text("caption"), "fk" to c.text("fk"), "file" to s.store("report", f.fileName, f.type, f.bytes))
            s.ok()
        }
        s.route("POST", "api/feedback") { c ->
            val message = c.need("message")
            val hourAgo = System.currentTimeMillis() - 3_600_000L
            val problem = when {
                message.trim().length < 8 -> "Escreva um pouco mais (mín. 8 caracteres)"
                message.length > 3000 -> "Bem menos que 3000 caracteres, por favor"
                feedback.count { it["by"] == c.me.id && (it["at"] as Long) > hourAgo } >= 5 -> "Muitos feedbacks seguidos; tente mais tarde"
                else -> null
            }
            if (problem != null) return@route s.json(mapOf("ok" to false, "error" to problem))
            feedback += mapOf("by" to c.me.id, "kind" to c.text("kind"), "message" to message, "app_version" to c.text("app_version"),
                "device" to c.text("device"), "at" to System.currentTimeMillis())
            s.ok()
        }
        s.route("POST", "api/errors", auth = false) { c ->
            val list = c.json.getAsJsonArray("errors") ?: refuse(400, "Campo obrigatório: errors")
            list.forEach { errors += it.toString() }
            s.ok("received" to list.size())
        }
        // The published release: the one a test published, else the app build on its classpath.
        s.route("GET", "api/apk/meta", auth = false) { _ ->
            val version = release?.first
                ?: runCatching { Class.forName("com.fennotro.app.BuildConfig").getField("VERSION_NAME").get(null) as String }.getOrNull()
            s.json(mapOf("ok" to (version != null), "version" to version, "release_notes" to release?.second,
                "download_url" to version?.let { "/apk/fennotro-$it.apk" }))
        }
    }
}
