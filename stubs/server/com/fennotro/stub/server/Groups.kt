/*
 * Stand-in server (see FennotroStubServer.kt): groups with members, roles, invite codes,
 * messages, reads, public search and paid access.
 */
package com.fennotro.stub.server

import okhttp3.mockwebserver.MockResponse

internal class Member(var role: String, val joinedAt: Long = System.currentTimeMillis())

internal class GMsg(
    val id: Long, val groupId: Int, val userId: Int, var content: String?, val imageUrl: String?, val replyTo: Long?,
    val createdAt: Long = System.currentTimeMillis(),
) {
    var deletedForAll = false
    var editedAt: Long? = null
    val hiddenFor = HashSet<Int>()
}

internal class Grp(val id: Int, var name: String, var description: String, val ownerId: Int, var inviteCode: String) {
    var postPermission = "all"
    var rules: String? = null
    var isPublic = false
    var avatar: String? = null
    var cover: String? = null
    val members = LinkedHashMap<Int, Member>()
    val msgs = ArrayList<GMsg>()
    val lastRead = HashMap<Int, Long>()
    val clearedUpTo = HashMap<Int, Long>()
    var paid = false
    var price = 0.0
    val accessUntil = HashMap<Int, Long>()

    fun isAdmin(uid: Int) = members[uid]?.role in setOf("owner", "admin")
}

internal class Groups(s: FennotroStubServer) : Area(s) {
    private val byId = LinkedHashMap<Int, Grp>()
    private val rnd = java.security.SecureRandom()

    fun get(id: Int) = byId[id]
    fun mine(me: Account) = byId.values.filter { me.id in it.members }

    private fun code() = (1..8).map { "abcdefghjkmnpqrstuvwxyz23456789"[rnd.nextInt(31)] }.joinToString("")

    private fun need(id: Int) = byId[id] ?: refuse(404, "Grupo não encontrado")
    private fun member(id: Int, me: Account) = need(id).also { if (me.id !in it.members) refuse(403, "Você não participa deste grupo") }
    private fun admin(id: Int, me: Account) = member(id, me).also { if (!it.isAdmin(me.id)) refuse(403, "Apenas administradores") }

    private fun visible(g: Grp, m: GMsg, uid: Int) = uid !in m.hiddenFor && m.id > (g.clearedUpTo[uid] ?: 0L)

    fun unread(g: Grp, uid: Int) = g.msgs.count { it.userId != uid && it.id > (g.lastRead[uid] ?: 0L) && visible(g, it, uid) }

    fun json(g: Grp, me: Account): Map<String, Any?> {
        val role = g.members[me.id]?.role
        return mapOf(
            "id" to g.id, "name" to g.name, "description" to g.description, "avatar_url" to g.avatar, "cover_url" to g.cover,
            "member_count" to g.members.size, "unread" to if (role != null) unread(g, me.id) else null, "owner_id" to g.ownerId,
            "post_permission" to g.postPermission, "rules" to g.rules, "invite_code" to g.inviteCode.takeIf { role != null },
            "is_public" to if (g.isPublic) 1 else 0, "is_member" to if (role != null) 1 else 0, "my_role" to role,
        )
    }

    fun msgJson(g: Grp, m: GMsg): Map<String, Any?> {
        val u = s.accounts.get(m.userId)
        val readByOthers = g.lastRead.any { (uid, last) -> uid != m.userId && last >= m.id }
        return mapOf(
            "id" to m.id, "group_id" to g.id, "user_id" to m.userId, "user_name" to u?.name, "avatar_url" to u?.avatar,
            "content" to m.content.takeUnless { m.deletedForAll }, "image_url" to m.imageUrl.takeUnless { m.deletedForAll },
            "reply_to" to m.replyTo, "is_deleted_for_all" to if (m.deletedForAll) 1 else 0,
            "edited_at" to m.editedAt?.let { FennotroStubServer.time(it) }, "created_at" to FennotroStubServer.time(m.createdAt),
            "is_read" to if (readByOthers) 1 else 0,
        )
    }

    private fun pushAll(g: Grp, frame: Map<String, Any?>) = g.members.keys.forEach { s.chat.push(it, frame) }

    fun hasAccess(g: Grp, uid: Int) = !g.paid || uid == g.ownerId || (g.accessUntil[uid] ?: 0L) > System.currentTimeMillis()

    /** Null when [me] may enter [g]; else the 402 paywall the app reads (GroupPaywall). */
    private fun paywall(g: Grp, me: Account): MockResponse? {
        if (hasAccess(g, me.id)) return null
        val flags = s.shop.payoutFlags(g.ownerId)
        return s.json(mapOf("error" to "Grupo pago", "group_id" to g.id, "group_name" to g.name, "group_avatar" to g.avatar,
            "price" to g.price, "currency" to "brl", "period_days" to 30, "pix" to flags["mp"], "card" to flags["stripe"]), 402)
    }

    /** Paid access for [days] more days, from a paid order. */
    fun grantAccess(groupId: Int, uid: Int, days: Int) {
        val g = byId[groupId] ?: return
        val from = maxOf(System.currentTimeMillis(), g.accessUntil[uid] ?: 0L)
        g.accessUntil[uid] = from + days * 86_400_000L
        g.members.getOrPut(uid) { Member("member") }
    }

    override fun install() {
        s.route("GET", "api/grupos") { c ->
            val list = mine(c.me).sortedByDescending { it.msgs.lastOrNull()?.id ?: 0L }.map { json(it, c.me) }
            s.json(mapOf("groups" to list))
        }
        s.route("GET", "api/grupos/search") { c ->
            val q = c.query("q")?.trim()?.lowercase().orEmpty()
            s.json(mapOf("groups" to byId.values.filter { it.isPublic && it.name.lowercase().contains(q) }.take(30).map { json(it, c.me) }))
        }
        s.route("POST", "api/grupos") { c ->
            val name = c.need("name").trim()
            if (name.isBlank()) refuse(400, "Informe o nome do grupo")
            val g = Grp(s.nextId("group").toInt(), name.take(80), c.text("description").orEmpty(), c.me.id, code())
            g.postPermission = if (c.text("post_permission") == "admins") "admins" else "all"
            g.members[c.me.id] = Member("owner")
            byId[g.id] = g
            s.ok("group" to json(g, c.me))
        }
        s.route("GET", "api/grupos/invite/*") { c ->
            val g = byId.values.firstOrNull { it.inviteCode == c.params[0] } ?: refuse(404, "Convite inválido")
            s.json(mapOf("group" to json(g, c.me), "my_role" to g.members[c.me.id]?.role))
        }
        s.route("POST", "api/grupos/invite/*/entrar") { c ->
            val g = byId.values.firstOrNull { it.inviteCode == c.params[0] } ?: refuse(404, "Convite inválido")
            paywall(g, c.me)?.let { return@route it }
            g.members.getOrPut(c.me.id) { Member("member") }
            s.ok("group_id" to g.id, "group_name" to g.name, "group_avatar" to g.avatar)
        }
        s.route("GET", "api/grupos/#") { c ->
            val g = need(c.int())
            if (c.me.id !in g.members && !g.isPublic) refuse(403, "Grupo privado")
            s.json(mapOf("group" to json(g, c.me), "my_role" to g.members[c.me.id]?.role))
        }
        s.route("PATCH", "api/grupos/#") { c ->
            val g = admin(c.int(), c.me)
            c.text("name")?.trim()?.let { if (it.isBlank()) refuse(400, "Informe o nome do grupo"); g.name = it.take(80) }
            c.text("description")?.let { g.description = it }
            c.text("post_permission")?.let { g.postPermission = if (it == "admins") "admins" else "all" }
            c.text("rules")?.let { g.rules = it }
            c.text("is_public")?.let { g.isPublic = it.toBoolean() }
            s.ok()
        }
        s.route("DELETE", "api/grupos/#") { c ->
            val g = need(c.int())
            if (g.ownerId != c.me.id) refuse(403, "Apenas o dono pode apagar o grupo")
            byId.remove(g.id)
            s.ok()
        }
        s.route("POST", "api/grupos/#/foto") { c ->
            val g = admin(c.int(), c.me)
            val f = c.parts.values.firstOrNull { it.fileName != null } ?: refuse(400, "Arquivo ausente")
            val url = s.store("group", f.fileName, f.type, f.bytes)
            if (c.text("field") == "cover") g.cover = url else g.avatar = url
            s.json(mapOf("url" to url))
        }
        s.route("GET", "api/grupos/#/membros") { c ->
            val g = member(c.int(), c.me)
            s.json(mapOf("members" to g.members.mapNotNull { (uid, m) ->
                val u = s.accounts.get(uid) ?: return@mapNotNull null
                mapOf("user_id" to uid, "display_name" to u.name, "avatar_url" to u.avatar, "role" to m.role,
                    "joined_at" to FennotroStubServer.time(m.joinedAt))
            }))
        }
        s.route("POST", "api/grupos/#/membros") { c ->
            val g = admin(c.int(), c.me)
            val u = s.accounts.need(c.needInt("user_id"))
            when {
                s.accounts.blockedBetween(c.me.id, u.id) || u.groupAddPrivacy == "nobody" ->
                    refuse(403, "Este usuário não permite ser adicionado a grupos")
                u.groupAddPrivacy == "contacts" && u.id !in s.chat.partners(c.me.id) ->
                    refuse(403, "Este usuário só aceita ser adicionado por contatos")
                u.id in g.members -> refuse(409, "Já participa do grupo")
            }
            g.members[u.id] = Member("member")
            s.ok("user" to s.accounts.brief(u))
        }
        s.route("POST", "api/grupos/#/membros/#/role") { c ->
            val g = need(c.int())
            if (g.ownerId != c.me.id) refuse(403, "Apenas o dono altera cargos")
            val m = g.members[c.int(1)]?.takeIf { c.int(1) != g.ownerId } ?: refuse(404, "Membro não encontrado")
            m.role = c.need("role").takeIf { it in setOf("admin", "member") } ?: refuse(400, "Cargo inválido")
            s.ok()
        }
        s.route("DELETE", "api/grupos/#/membros/#") { c ->
            val g = member(c.int(), c.me)
            val uid = c.int(1)
            val target = g.members[uid] ?: refuse(404, "Membro não encontrado")
            when {
                uid == g.ownerId -> refuse(403, "O dono não pode sair; apague o grupo")
                uid != c.me.id && !g.isAdmin(c.me.id) -> refuse(403, "Apenas administradores")
                uid != c.me.id && target.role == "admin" && g.ownerId != c.me.id -> refuse(403, "Apenas o dono remove administradores")
            }
            g.members.remove(uid)
            s.ok()
        }
        s.route("POST", "api/grupos/#/entrar") { c ->
            val g = need(c.int())
            if (!g.isPublic && c.me.id !in g.members) refuse(403, "Grupo privado")
            paywall(g, c.me)?.let { return@route it }
            g.members.getOrPut(c.me.id) { Member("member") }
            s.ok()
        }
        s.route("POST", "api/grupos/#/invite/regen") { c ->
            val g = admin(c.int(), c.me)
            g.inviteCode = code()
            s.ok("invite_code" to g.inviteCode, "invite_url" to "${s.baseUrl()}g/${g.inviteCode}")
        }
        s.route("GET", "api/grupos/#/mensagens") { c ->
            val g = member(c.int(), c.me)
            if (!hasAccess(g, c.me.id)) return@route paywall(g, c.me)!!
            val before = c.query("before")?.toLongOrNull() ?: Long.MAX_VALUE
            s.json(mapOf("messages" to g.msgs.filter { it.id < before && visible(g, it, c.me.id) }.takeLast(50).map { msgJson(g, it) }))
        }
        s.route("POST", "api/grupos/#/enviar") { c ->
            val g = member(c.int(), c.me)
            if (g.postPermission == "admins" && !g.isAdmin(c.me.id)) refuse(403, "Só administradores podem enviar mensagens")
            if (!hasAccess(g, c.me.id)) return@route paywall(g, c.me)!!
            val content = c.text("content")
            val image = c.text("imageUrl")?.ifEmpty { null }
            if (content.isNullOrEmpty() && image == null) refuse(400, "Mensagem vazia")
            val replyTo = c.text("replyTo")?.toLongOrNull()?.also { r -> if (g.msgs.none { it.id == r }) refuse(400, "Mensagem respondida não encontrada") }
            val m = GMsg(s.nextId("gmsg"), g.id, c.me.id, content, image, replyTo)
            g.msgs += m
            g.lastRead[c.me.id] = m.id
            pushAll(g, mapOf("type" to "group-msg", "group_id" to g.id, "message" to msgJson(g, m)))
            s.json(mapOf("message" to msgJson(g, m)))
        }
        for ((path, part) in listOf("enviar-imagem" to "image", "enviar-video" to "video")) {
            s.route("POST", "api/grupos/#/$path") { c ->
                member(c.int(), c.me)
                val f = c.file(part)
                val url = s.store(part, f.fileName, f.type, f.bytes)
                c.parts["thumbnail"]?.let { s.files[url.substringBeforeLast('.') + "_thumb.jpg"] = "image/jpeg" to it.bytes }
                s.json(mapOf("url" to url))
            }
        }
        s.route("DELETE", "api/grupos/#/mensagens/#") { c ->
            val g = member(c.int(), c.me)
            val m = g.msgs.firstOrNull { it.id == c.long(1) } ?: refuse(404, "Mensagem não encontrada")
            if (c.query("scope") == "me") m.hiddenFor += c.me.id
            else {
                if (m.userId != c.me.id && !g.isAdmin(c.me.id)) refuse(403, "Só quem enviou ou um administrador pode apagar")
                m.deletedForAll = true
                pushAll(g, mapOf("type" to "msg-delete", "id" to m.id, "group_id" to g.id))
            }
            s.ok()
        }
        s.route("PATCH", "api/grupos/#/mensagens/#") { c ->
            val g = member(c.int(), c.me)
            val m = g.msgs.firstOrNull { it.id == c.long(1) } ?: refuse(404, "Mensagem não encontrada")
            if (m.userId != c.me.id || m.deletedForAll) refuse(403, "Só quem enviou pode editar")
            m.content = c.need("content")
            m.editedAt = System.currentTimeMillis()
            pushAll(g, mapOf("type" to "msg-edit", "id" to m.id, "content" to m.content, "group_id" to g.id))
            s.ok()
        }
        s.route("POST", "api/grupos/#/limpar") { c ->
            val g = member(c.int(), c.me)
            g.clearedUpTo[c.me.id] = g.msgs.lastOrNull()?.id ?: 0L
            s.ok()
        }
        s.route("POST", "api/grupos/#/mark-read") { c ->
            val g = member(c.int(), c.me)
            val last = c.need("last_msg_id").toLong()
            if (last > (g.lastRead[c.me.id] ?: 0L)) {
                g.lastRead[c.me.id] = minOf(last, g.msgs.lastOrNull()?.id ?: 0L)
                pushAll(g, mapOf("type" to "group-read", "group_id" to g.id, "by" to c.me.id))
            }
            s.ok()
        }
        s.route("GET", "api/grupos/#/pago") { c ->
            val g = member(c.int(), c.me)
            if (g.ownerId == c.me.id) {
                val now = System.currentTimeMillis()
                s.ok("is_owner" to true, "enabled" to g.paid, "price_brl" to g.price, "min_price" to 5.0, "max_price" to 999.0,
                    "fee_percent" to 10, "payouts" to s.shop.payoutFlags(c.me.id),
                    "paying_members" to g.accessUntil.values.count { it > now }, "earnings" to s.shop.earnings(c.me.id))
            } else {
                val flags = s.shop.payoutFlags(g.ownerId)
                s.ok("is_owner" to false, "paid" to g.paid, "price" to g.price, "currency" to "brl",
                    "access_until" to g.accessUntil[c.me.id]?.let { FennotroStubServer.time(it) },
                    "has_access" to hasAccess(g, c.me.id), "pix" to flags["mp"], "card" to flags["stripe"])
            }
        }
        s.route("POST", "api/grupos/#/pago") { c ->
            val g = need(c.int())
            if (g.ownerId != c.me.id) refuse(403, "Apenas o dono")
            val enabled = c.need("enabled").toBoolean()
            val price = c.need("price_brl").toDoubleOrNull() ?: refuse(400, "Preço inválido")
            if (enabled && price !in 5.0..999.0) return@route s.json(mapOf("ok" to false, "error" to "O preço deve ficar entre R$ 5 e R$ 999"))
            val flags = s.shop.payoutFlags(c.me.id)
            if (enabled && flags["mp"] != true && flags["stripe"] != true)
                return@route s.json(mapOf("ok" to false, "error" to "Conecte uma conta de recebimento primeiro"))
            g.paid = enabled
            g.price = price
            s.ok("enabled" to g.paid, "price_brl" to g.price)
        }
    }
}
