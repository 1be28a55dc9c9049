/*
 * Stand-in server (see FennotroStubServer.kt): accounts, sessions, profiles, search, blocks,
 * privacy, e-mail prefs and push tokens.
 */
package com.fennotro.stub.server

import java.util.UUID
import okhttp3.mockwebserver.MockResponse

internal class Account(
    val id: Int, var name: String, var username: String?, val email: String, val password: String,
    val accountType: String, val birthDate: String, val cnpj: String,
) {
    var avatar: String? = null
    var cover: String? = null
    var bio: String? = null
    var storyPrivacy = "everyone"
    var groupAddPrivacy = "everyone"
    var marketing = true
    var storyGhost = false
    var vipUntil = 0L
    var plan: String? = null
    var planUntil = 0L
    var lastSeen = System.currentTimeMillis()
    val blocked = LinkedHashSet<Int>()
    val pushTokens = LinkedHashMap<String, String>()

    val isVip get() = vipUntil > System.currentTimeMillis()
    val activePlan get() = plan?.takeIf { planUntil > System.currentTimeMillis() }
}

internal class Accounts(s: FennotroStubServer) : Area(s) {
    private val byId = LinkedHashMap<Int, Account>()
    private val sessions = HashMap<String, Int>()
    private val resetRequests = mutableListOf<Pair<String, Long>>()

    /** The account of a `Cookie: sid=<token>` header. */
    fun fromCookie(header: String?) = header?.split(';')?.map { it.trim() }?.firstOrNull { it.startsWith("sid=") }
        ?.removePrefix("sid=")?.let { sessions[it] }?.let { byId[it] }
    fun get(id: Int) = byId[id]
    fun need(id: Int) = byId[id] ?: refuse(404, "Usuário não encontrado")
    fun byUsername(u: String) = byId.values.firstOrNull { it.username.equals(u.removePrefix("@"), true) }
    val all get() = byId.values

    fun validUsername(u: String) = Regex("[a-z0-9_.]{3,20}").matches(u)

    /** The profile as the app's User / PeerInfo read it, seen by [viewer]. */
    fun user(a: Account, viewer: Account?) = mapOf(
        "id" to a.id, "display_name" to a.name, "username" to a.username, "avatar_url" to a.avatar,
        "cover_url" to a.cover, "bio" to a.bio, "email" to a.email.takeIf { viewer?.id == a.id },
        "is_verified" to if (a.activePlan != null) 1 else 0,
        "verified_type" to if (a.activePlan != null) "business" else null,
        "account_type" to a.accountType, "tier" to if (a.isVip) "vip" else "free",
        "is_online" to if (s.chat.online(a.id)) 1 else 0, "last_seen" to FennotroStubServer.time(a.lastSeen),
        "has_story" to if (viewer != null && s.stories.active(a.id, viewer).isNotEmpty()) 1 else 0,
    )

    fun brief(a: Account) = mapOf("id" to a.id, "display_name" to a.name, "username" to a.username,
        "avatar_url" to a.avatar, "is_verified" to if (a.activePlan != null) 1 else 0)

    /** Whether [a] has blocked [b] or the other way round. */
    fun blockedBetween(a: Int, b: Int) = get(a)?.blocked?.contains(b) == true || get(b)?.blocked?.contains(a) == true

    private fun newSession(a: Account): String {
        val token = UUID.randomUUID().toString().replace("-", "")
        sessions[token] = a.id
        return token
    }

    private fun loggedIn(a: Account): MockResponse {
        val token = newSession(a)
        return s.json(mapOf("ok" to true, "token" to token)).addHeader("Set-Cookie", "sid=$token; Path=/; HttpOnly")
    }

    override fun install() {
        s.route("POST", "api/auth/register", auth = false) { c ->
            val name = c.text("display_name")?.trim().orEmpty()
            val email = c.text("email")?.trim()?.lowercase().orEmpty()
            val password = c.text("password").orEmpty()
            val type = c.text("account_type")?.ifBlank { null } ?: "personal"
            val username = c.text("username")?.trim()?.removePrefix("@")?.lowercase()?.ifBlank { null }
            val cnpj = c.text("cnpj").orEmpty()
            val problem = when {
                name.isBlank() -> "Informe o nome de exibição"
                !Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email) -> "E-mail inválido"
                password.length < 6 -> "Senha deve ter ao menos 6 caracteres"
                c.text("agree") !in setOf("true", "1", "on") -> "Você deve aceitar os termos"
                type !in setOf("personal", "business") -> "Tipo de conta inválido"
                type == "business" && cnpj.length != 14 -> "CNPJ inválido"
                byId.values.any { it.email == email } -> "Este e-mail já está cadastrado"
                username != null -> s.shop.usernameProblem(username, null)
                else -> null
            }
            if (problem != null) return@route s.json(mapOf("ok" to false, "error" to problem))
            val a = Account(s.nextId("user").toInt(), name, username, email, password, type, c.text("birth_date").orEmpty(), cnpj)
            byId[a.id] = a
            loggedIn(a)
        }
        s.route("POST", "api/auth/login", auth = false) { c ->
            val email = c.text("email")?.trim()?.lowercase().orEmpty()
            val a = byId.values.firstOrNull { it.email == email && it.password == c.text("password") }
                ?: return@route s.err(401, "E-mail ou senha incorretos")
            loggedIn(a)
        }
        s.route("POST", "api/auth/forgot", auth = false) { c ->
            resetRequests += c.need("email").trim().lowercase() to System.currentTimeMillis()
            s.ok("message" to "Se o e-mail estiver cadastrado, enviaremos um link para redefinir a senha.")
        }
        s.route("GET", "api/me") { c -> s.json(mapOf("user" to user(c.me, c.me))) }
        s.route("PATCH", "api/perfil") { c ->
            val name = c.need("display_name").trim()
            if (name.isBlank()) refuse(400, "Informe o nome de exibição")
            c.me.name = name.take(60)
            c.me.bio = c.text("bio")?.trim()?.take(300)
            s.json(mapOf("user" to user(c.me, c.me)))
        }
        s.route("POST", "api/perfil/avatar") { c ->
            val f = c.file("avatar")
            c.me.avatar = s.store("avatar", f.fileName, f.type, f.bytes)
            s.json(mapOf("avatar_url" to c.me.avatar))
        }
        s.route("POST", "api/perfil/cover") { c ->
            val f = c.file("cover")
            c.me.cover = s.store("cover", f.fileName, f.type, f.bytes)
            s.ok("cover_url" to c.me.cover)
        }
        s.route("GET", "api/user/#") { c -> s.json(mapOf("user" to user(need(c.int()), c.me))) }
        s.route("GET", "api/users/search") { c ->
            val q = c.query("q")?.trim()?.removePrefix("@")?.lowercase().orEmpty()
            val found = if (q.isBlank()) emptyList() else byId.values.filter {
                it.id != c.me.id && (it.name.lowercase().contains(q) || it.username?.contains(q) == true)
            }.take(20).map { brief(it) }
            s.json(mapOf("results" to found))
        }
        s.route("GET", "api/users/by-username/*") { c ->
            val a = byUsername(c.params[0]) ?: return@route s.json(mapOf("ok" to false), 404)
            s.ok("user" to brief(a))
        }
        s.route("GET", "api/blocks") { c ->
            s.json(mapOf("blocked" to c.me.blocked.mapNotNull { get(it) }.map { brief(it) }))
        }
        s.route("POST", "api/block") { c ->
            val other = need(c.needInt("user_id"))
            if (other.id == c.me.id) refuse(400, "Você não pode bloquear a si mesmo")
            c.me.blocked += other.id
            s.ok()
        }
        s.route("POST", "api/unblock") { c -> c.me.blocked -= c.needInt("user_id"); s.ok() }
        for ((path, field) in listOf("story-privacy" to Account::storyPrivacy, "group-add-privacy" to Account::groupAddPrivacy)) {
            s.route("GET", "api/profile/$path") { c -> s.ok("privacy" to field.get(c.me)) }
            s.route("POST", "api/profile/$path") { c ->
                val p = c.need("privacy")
                if (p !in setOf("everyone", "contacts", "nobody")) refuse(400, "Opção inválida")
                field.set(c.me, p)
                s.ok()
            }
        }
        s.route("GET", "api/email/prefs") { c -> s.ok("marketing" to c.me.marketing) }
        s.route("POST", "api/email/prefs") { c ->
            c.me.marketing = c.need("marketing").toBoolean()
            s.ok("marketing" to c.me.marketing)
        }
        s.route("POST", "api/push/register") { c ->
            val token = c.need("token")
            all.forEach { it.pushTokens.remove(token) }
            c.me.pushTokens[token] = c.text("platform") ?: "android"
            s.ok()
        }
    }
}
