/*
 * Stand-in server (see FennotroStubServer.kt): store catalog, checkout and orders (unpaid until a
 * test calls FennotroStubServer.markPaid), VIP prefs, usernames, business profile, catalog,
 * settings, auto-replies, subscribers, broadcasts and payouts.
 */
package com.fennotro.stub.server

import com.google.gson.JsonObject
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneOffset

internal class Order(
    val id: Long, val userId: Int, val product: String, val kind: String, val days: Int, val plan: String?,
    val username: String?, val groupId: Int?, val amount: Double,
) { var paid = false }

internal class Biz {
    var settings = JsonObject()
    val catalog = ArrayList<MutableMap<String, Any?>>()
    val subscribers = LinkedHashSet<Int>()
    val broadcasts = ArrayList<Long>()
    val awaySent = HashMap<Int, Long>()
}

internal class Payout { var mp = false; var stripe = false; var stripePending = false }

internal class Shop(s: FennotroStubServer) : Area(s) {
    private class Product(val id: String, val kind: String, val name: String, val days: Int?, val plan: String?, val price: Double)
    private val products = listOf(
        Product("vip_monthly", "vip", "VIP 30 dias", 30, null, 9.90),
        Product("vip_annual", "vip", "VIP 1 ano", 365, null, 89.90),
        Product("biz_basic_30", "business", "Empresa Básico 30 dias", 30, "basic", 29.90),
        Product("biz_pro_30", "business", "Empresa Pro 30 dias", 30, "pro", 79.90),
        Product("biz_basic_365", "business", "Empresa Básico 1 ano", 365, "basic", 299.00),
        Product("biz_pro_365", "business", "Empresa Pro 1 ano", 365, "pro", 799.00),
        Product("username_premium", "username", "@username premium", null, null, 19.90),
    )
    private val usdPerBrl = 0.2
    private val orders = HashMap<Long, Order>()
    private val biz = HashMap<Int, Biz>()
    private val payouts = HashMap<Int, Payout>()
    private val connectCodes = HashMap<String, Pair<Int, String>>()
    private val sales = ArrayList<Triple<Int, Double, Long>>()   // seller, net amount, time
    private val waitlist = LinkedHashSet<Int>()
    private var replying = false

    private fun biz(id: Int) = biz.getOrPut(id) { Biz() }
    private fun catalogLimit(a: Account) = when (a.activePlan) { "pro" -> 50; "basic" -> 10; else -> 0 }
    private fun broadcastsPerDay(a: Account) = when (a.activePlan) { "pro" -> 5; "basic" -> 1; else -> 0 }
    private fun now() = System.currentTimeMillis()

    fun limits(a: Account?): Map<String, Any> {
        val vip = a?.isVip == true
        return mapOf("uploadBytes" to if (vip) 100L shl 20 else 16L shl 20, "docBytes" to if (vip) 200L shl 20 else 50L shl 20,
            "storyHours" to if (vip) 48 else 24, "storiesPerDay" to if (vip) 50 else 10, "pins" to if (vip) 10 else 3)
    }

    fun payoutFlags(uid: Int): Map<String, Boolean> {
        val p = payouts[uid] ?: Payout()
        return mapOf("mp" to p.mp, "stripe" to p.stripe, "stripe_pending" to p.stripePending, "mp_available" to true, "stripe_available" to true)
    }

    fun earnings(uid: Int): List<Map<String, Any>> {
        val mine = sales.filter { it.first == uid }
        if (mine.isEmpty()) return emptyList()
        return listOf(mapOf("currency" to "brl", "sales" to mine.size, "net" to mine.sumOf { it.second },
            "net30" to mine.filter { it.third > now() - 30 * 86_400_000L }.sumOf { it.second }))
    }

    /** The Pix code as a base64 PNG QR image, as a payment provider hands it. */
    private fun qrPng(text: String): String {
        val m = com.google.zxing.qrcode.QRCodeWriter().encode(text, com.google.zxing.BarcodeFormat.QR_CODE, 256, 256)
        val img = java.awt.image.BufferedImage(256, 256, java.awt.image.BufferedImage.TYPE_BYTE_BINARY)
        for (y in 0 until 256) for (x in 0 until 256) img.setRGB(x, y, if (m.get(x, y)) 0 else 0xFFFFFF)
        val out = java.io.ByteArrayOutputStream()
        javax.imageio.ImageIO.write(img, "png", out)
        return java.util.Base64.getEncoder().encodeToString(out.toByteArray())
    }

    private fun premium(u: String) = u.length <= 4

    /** Why [u] cannot become [me]'s username, or null. */
    fun usernameProblem(u: String, me: Account?): String? = when {
        !s.accounts.validUsername(u) -> "Use de 3 a 20 letras minúsculas, números, _ ou ."
        s.accounts.byUsername(u)?.let { it.id != me?.id } == true -> "Este @ já está em uso"
        premium(u) && me?.isVip != true -> "Este @ é premium: assine o VIP ou compre o @"
        else -> null
    }

    fun markPaid(orderId: Long) {
        val o = orders[orderId] ?: throw IllegalArgumentException("No order $orderId")
        if (o.paid) return
        o.paid = true
        val a = s.accounts.get(o.userId) ?: return
        val days = o.days * 86_400_000L
        when (o.kind) {
            "vip" -> a.vipUntil = maxOf(now(), a.vipUntil) + days
            "business" -> { a.planUntil = (if (a.plan == o.plan) maxOf(now(), a.planUntil) else now()) + days; a.plan = o.plan }
            "username" -> if (s.accounts.byUsername(o.username!!) == null) a.username = o.username
            "group" -> {
                s.groups.grantAccess(o.groupId!!, a.id, o.days)
                s.groups.get(o.groupId)?.let { sales += Triple(it.ownerId, o.amount * 0.9, now()) }
            }
        }
    }

    private fun openNow(settings: JsonObject): Boolean {
        val hours = settings.getAsJsonObject("hours") ?: return true
        val at = Instant.now().atOffset(ZoneOffset.ofTotalSeconds((settings.get("tz_offset")?.asInt ?: -180) * 60))
        val days = hours.getAsJsonArray("days")?.map { it.asInt } ?: listOf(1, 2, 3, 4, 5)
        val start = LocalTime.parse(hours.get("start")?.asString ?: "09:00")
        val end = LocalTime.parse(hours.get("end")?.asString ?: "18:00")
        val t = at.toLocalTime()
        return at.dayOfWeek.value in days && !t.isBefore(start) && t.isBefore(end)
    }

    /** A business with an active plan greets a new customer, or answers with its away text when closed. */
    fun autoReply(customer: Account, business: Account) {
        if (replying || business.activePlan == null || customer.id == business.id) return
        val b = biz[business.id] ?: return
        fun on(k: String) = b.settings.get(k)?.asBoolean == true
        fun text(k: String) = b.settings.get(k)?.asString?.ifBlank { null }
        val reply = when {
            on("away_on") && !openNow(b.settings) && (b.awaySent[customer.id] ?: 0L) < now() - 12 * 3_600_000L ->
                text("away")?.also { b.awaySent[customer.id] = now() }
            on("greeting_on") && s.chat.msgs.count { setOf(it.from, it.to) == setOf(customer.id, business.id) } == 1 -> text("greeting")
            else -> null
        } ?: return
        replying = true
        try { s.chat.send(business, customer.id, reply, null) } finally { replying = false }
    }

    private fun stats(a: Account): Map<String, Any?> {
        val since = now() - 30 * 86_400_000L
        val mine = s.chat.msgs.filter { (it.to == a.id || it.from == a.id) && it.from != it.to }
        val recent = mine.filter { it.createdAt > since }
        val firstFrom = mine.filter { it.to == a.id }.groupBy { it.from }.mapValues { it.value.first() }
        val customers = recent.filter { it.to == a.id }.map { it.from }.toSet()
        val waits = customers.mapNotNull { cid ->
            val first = firstFrom[cid]!!
            mine.firstOrNull { it.from == a.id && it.to == cid && it.id > first.id }?.let { (it.createdAt - first.createdAt) / 60_000 }
        }
        val b = biz(a.id)
        val days = (6 downTo 0).map { Instant.ofEpochMilli(now() - it * 86_400_000L).toString().take(10) }
        return mapOf("received" to recent.count { it.to == a.id }, "sent" to recent.count { it.from == a.id },
            "customers" to customers.size, "newCustomers" to customers.count { firstFrom[it]!!.createdAt > now() - 7 * 86_400_000L },
            "answeredPct" to if (customers.isEmpty()) 0 else waits.size * 100 / customers.size,
            "avgResponseMin" to waits.takeIf { it.isNotEmpty() }?.average()?.toInt(),
            "subscribers" to b.subscribers.size, "broadcasts" to b.broadcasts.size,
            "daily" to days.map { d ->
                val onDay = recent.filter { FennotroStubServer.time(it.createdAt).startsWith(d) }
                mapOf("day" to d, "received" to onDay.count { it.to == a.id }, "sent" to onDay.count { it.from == a.id })
            })
    }

    private fun saveItem(c: Call, item: MutableMap<String, Any?>) {
        val title = c.need("title").trim()
        if (title.isBlank()) refuse(400, "Informe o título")
        item["title"] = title
        item["price"] = c.text("price")?.ifBlank { null }
        item["description"] = c.text("description")?.ifBlank { null }
        item["link_url"] = c.text("link")?.ifBlank { null }
        c.parts.values.firstOrNull { it.fileName != null && it.bytes.isNotEmpty() }?.let {
            item["image_url"] = s.store("catalog", it.fileName, it.type, it.bytes)
        }
    }

    private fun businessOwner(c: Call): Account {
        if (c.me.accountType != "business") refuse(403, "Disponível apenas para contas empresariais")
        return c.me
    }

    override fun install() {
        s.route("GET", "api/billing/catalog") { c ->
            val me = c.me
            s.ok("currency" to "brl", "pix" to true, "card" to true,
                "products" to products.filter { it.kind != "business" || me.accountType == "business" }.map {
                    mapOf("id" to it.id, "kind" to it.kind, "name" to it.name, "days" to it.days, "plan" to it.plan, "price" to it.price)
                },
                "me" to mapOf("vip" to me.isVip, "vip_until" to me.vipUntil.takeIf { me.isVip }?.let { FennotroStubServer.time(it) },
                    "business" to me.activePlan, "business_until" to me.activePlan?.let { FennotroStubServer.time(me.planUntil) },
                    "limits" to limits(me), "story_ghost" to me.storyGhost))
        }
        s.route("POST", "api/pay/checkout") { c ->
            val method = c.need("method")
            if (method !in setOf("pix", "card")) refuse(400, "Forma de pagamento inválida")
            val pid = c.need("product")
            val groupId = c.text("group_id")?.toIntOrNull()
            val username = c.text("username")?.removePrefix("@")?.lowercase()
            val order = if (groupId != null) {
                val g = s.groups.get(groupId)?.takeIf { it.paid } ?: refuse(404, "Grupo não está à venda")
                if (g.ownerId == c.me.id) refuse(400, "Você é o dono deste grupo")
                if (payoutFlags(g.ownerId)[if (method == "pix") "mp" else "stripe"] != true) refuse(400, "Forma de pagamento indisponível")
                Order(s.nextId("order"), c.me.id, pid, "group", 30, null, null, g.id, g.price)
            } else {
                val p = products.firstOrNull { it.id == pid } ?: refuse(404, "Produto não encontrado")
                if (p.kind == "business" && c.me.accountType != "business") refuse(403, "Disponível apenas para contas empresariais")
                if (p.kind == "username") {
                    if (username == null) refuse(400, "Informe o @")
                    usernameProblem(username, c.me)?.takeIf { !it.contains("premium") }?.let { refuse(400, it) }
                    if (!premium(username)) refuse(400, "Este @ é gratuito")
                }
                Order(s.nextId("order"), c.me.id, p.id, p.kind, p.days ?: 0, p.plan, username, null, p.price)
            }
            orders[order.id] = order
            val pix = if (method == "pix") "PIX-FENNOTRO-${order.id}-${"%.2f".format(java.util.Locale.US, order.amount)}" else null
            s.ok("order_id" to order.id, "amount" to order.amount, "qr_code" to pix, "qr_base64" to pix?.let { qrPng(it) },
                "url" to if (method == "card") "${s.baseUrl()}pay/${order.id}" else null)
        }
        s.route("GET", "api/pay/order/#") { c ->
            val o = orders[c.long()]?.takeIf { it.userId == c.me.id } ?: refuse(404, "Pedido não encontrado")
            s.ok("status" to if (o.paid) "paid" else "pending", "product" to o.product)
        }
        s.route("GET", "pay/#", auth = false) { c ->
            val o = orders[c.long()] ?: refuse(404, "Pedido não encontrado")
            okhttp3.mockwebserver.MockResponse().setHeader("Content-Type", "text/html; charset=utf-8")
                .setBody("<html><body><p>Pedido #${o.id}: ${if (o.paid) "pago" else "aguardando pagamento"}</p></body></html>")
        }
        s.route("POST", "api/vip/prefs") { c ->
            val ghost = c.text("story_ghost")?.toBoolean() ?: false
            if (ghost && !c.me.isVip) refuse(403, "Recurso exclusivo VIP")
            c.me.storyGhost = ghost
            s.json(mapOf("story_ghost" to ghost))
        }
        s.route("POST", "api/vip/waitlist") { c -> waitlist += c.me.id; s.ok() }
        s.route("GET", "api/username/check") { c ->
            val u = c.query("u")?.trim()?.removePrefix("@")?.lowercase().orEmpty()
            val valid = s.accounts.validUsername(u)
            val available = valid && s.accounts.byUsername(u).let { it == null || it.id == c.me.id }
            val p = products.first { it.kind == "username" }
            s.ok("valid" to valid, "available" to available,
                "purchase" to if (valid && available && premium(u) && !c.me.isVip)
                    mapOf("product" to p.id, "price_brl" to p.price, "price_usd" to Math.round(p.price * usdPerBrl * 100) / 100.0) else null)
        }
        s.route("POST", "api/perfil/username") { c ->
            val u = c.need("username").trim().removePrefix("@").lowercase()
            usernameProblem(u, c.me)?.let { return@route s.json(mapOf("ok" to false, "error" to it)) }
            c.me.username = u
            s.ok("username" to u)
        }
        // business
        s.route("GET", "api/business/me") { c ->
            val a = c.me
            val b = biz(a.id)
            val dayAgo = now() - 86_400_000L
            s.ok("is_business_account" to (a.accountType == "business"), "plan" to a.activePlan,
                "plan_until" to a.activePlan?.let { FennotroStubServer.time(a.planUntil) }, "plan_source" to a.activePlan?.let { "purchase" },
                "link" to "${s.baseUrl()}pv/${a.id}", "settings" to b.settings, "open_now" to openNow(b.settings),
                "catalog" to b.catalog, "catalog_limit" to catalogLimit(a), "stats" to stats(a),
                "broadcasts_left" to maxOf(0, broadcastsPerDay(a) - b.broadcasts.count { it > dayAgo }))
        }
        s.route("GET", "api/business/profile/#") { c ->
            val a = s.accounts.need(c.int())
            val b = biz[a.id] ?: Biz()
            val active = a.activePlan != null
            s.ok("active" to active, "plan" to a.activePlan, "catalog" to if (active) b.catalog else emptyList<Any>(),
                "hours" to b.settings.get("hours"), "open_now" to openNow(b.settings),
                "can_subscribe" to (active && a.id != c.me.id), "subscribed" to (c.me.id in b.subscribers))
        }
        s.route("POST", "api/business/settings") { c ->
            val a = businessOwner(c)
            val b = biz(a.id)
            b.settings = c.json.deepCopy()
            runCatching { openNow(b.settings) }.onFailure { refuse(400, "Horário inválido") }
            s.ok("settings" to b.settings, "open_now" to openNow(b.settings))
        }
        s.route("POST", "api/business/catalog") { c ->
            val a = businessOwner(c)
            val b = biz(a.id)
            if (b.catalog.size >= catalogLimit(a)) refuse(403, if (catalogLimit(a) == 0) "Assine um plano empresarial para usar o catálogo" else "Limite do catálogo atingido")
            val item = mutableMapOf<String, Any?>("id" to s.nextId("catalog").toInt(), "position" to b.catalog.size)
            saveItem(c, item)
            b.catalog += item
            s.ok("catalog" to b.catalog)
        }
        s.route("POST", "api/business/catalog/#") { c ->
            val b = biz(businessOwner(c).id)
            saveItem(c, b.catalog.firstOrNull { it["id"] == c.int() } ?: refuse(404, "Item não encontrado"))
            s.ok("catalog" to b.catalog)
        }
        s.route("DELETE", "api/business/catalog/#") { c ->
            val b = biz(businessOwner(c).id)
            if (!b.catalog.removeIf { it["id"] == c.int() }) refuse(404, "Item não encontrado")
            b.catalog.forEachIndexed { i, item -> item["position"] = i }
            s.ok("catalog" to b.catalog)
        }
        s.route("POST", "api/business/#/subscribe") { c ->
            val a = s.accounts.need(c.int())
            if (a.activePlan == null || a.id == c.me.id) refuse(400, "Não é possível assinar este perfil")
            val on = c.need("on").toBoolean()
            if (on) biz(a.id).subscribers += c.me.id else biz(a.id).subscribers -= c.me.id
            s.ok("subscribed" to on)
        }
        s.route("POST", "api/business/broadcast") { c ->
            val a = businessOwner(c)
            val text = c.need("text").trim()
            if (text.isBlank()) refuse(400, "Mensagem vazia")
            val b = biz(a.id)
            if (b.broadcasts.count { it > now() - 86_400_000L } >= broadcastsPerDay(a)) refuse(429, "Limite de transmissões atingido hoje")
            b.broadcasts += now()
            val targets = b.subscribers.filter { !s.accounts.blockedBetween(a.id, it) }
            targets.forEach { s.chat.send(a, it, text, null) }
            s.ok("queued" to targets.size)
        }
        // payouts
        s.route("GET", "api/payouts/status") { c ->
            val f = payoutFlags(c.me.id)
            s.ok("mp_available" to true, "stripe_available" to true, "mp" to f["mp"], "stripe" to f["stripe"],
                "stripe_pending" to f["stripe_pending"], "fee_percent" to 10, "earnings" to earnings(c.me.id))
        }
        for (provider in listOf("mp", "stripe")) {
            s.route("POST", "api/payouts/$provider/start") { c ->
                val code = java.util.UUID.randomUUID().toString()
                connectCodes[code] = c.me.id to provider
                if (provider == "stripe") payouts.getOrPut(c.me.id) { Payout() }.stripePending = true
                s.ok("url" to "${s.baseUrl()}payouts/connect/$code")
            }
        }
        // The provider's consent page: opening the link connects the account.
        s.route("GET", "payouts/connect/*", auth = false) { c ->
            val (uid, provider) = connectCodes.remove(c.params[0]) ?: refuse(404, "Link expirado")
            val p = payouts.getOrPut(uid) { Payout() }
            if (provider == "mp") p.mp = true else { p.stripe = true; p.stripePending = false }
            okhttp3.mockwebserver.MockResponse().setHeader("Content-Type", "text/html; charset=utf-8")
                .setBody("<html><body><p>Conta conectada. Volte ao app.</p></body></html>")
        }
        s.route("POST", "api/payouts/mp/disconnect") { c -> payouts[c.me.id]?.mp = false; s.ok() }
    }
}
