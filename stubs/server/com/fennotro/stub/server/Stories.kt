/*
 * Stand-in server (see FennotroStubServer.kt): stories (plain and E2E), views, replies, privacy,
 * and poll votes for story and group polls.
 */
package com.fennotro.stub.server

internal class StoryRec(
    val id: Int, val userId: Int, val imageUrl: String, val caption: String?, val mediaType: String,
    val envelope: String?, val mentions: List<Int>, val createdAt: Long = System.currentTimeMillis(),
) {
    val views = LinkedHashMap<Int, Long>()
}

internal class Stories(s: FennotroStubServer) : Area(s) {
    private val all = ArrayList<StoryRec>()
    private val votes = HashMap<Pair<String, Long>, LinkedHashMap<Int, String>>()

    private fun hours(owner: Int) = (s.shop.limits(s.accounts.get(owner))["storyHours"] as Number).toInt()

    private fun canSee(st: StoryRec, viewer: Account): Boolean {
        if (st.userId == viewer.id) return true
        if (s.accounts.blockedBetween(st.userId, viewer.id)) return false
        return when (s.accounts.get(st.userId)?.storyPrivacy) {
            "nobody" -> viewer.id in st.mentions
            "contacts" -> viewer.id in st.mentions || viewer.id in s.chat.partners(st.userId)
            else -> true
        }
    }

    /** [owner]'s unexpired stories that [viewer] may see, oldest first. */
    fun active(owner: Int, viewer: Account): List<StoryRec> {
        val since = System.currentTimeMillis() - hours(owner) * 3_600_000L
        return all.filter { it.userId == owner && it.createdAt > since && canSee(it, viewer) }
    }

    private fun json(st: StoryRec) = mapOf(
        "id" to st.id, "user_id" to st.userId, "image_url" to st.imageUrl, "caption" to st.caption,
        "media_type" to st.mediaType, "created_at" to FennotroStubServer.time(st.createdAt), "envelope" to st.envelope,
    )

    private fun add(me: Account, url: String, caption: String?, type: String, envelope: String?, mentions: List<Int>): StoryRec {
        val dayAgo = System.currentTimeMillis() - 86_400_000L
        if (all.count { it.userId == me.id && it.createdAt > dayAgo } >= (s.shop.limits(me)["storiesPerDay"] as Number).toInt())
            refuse(429, "Limite diário de stories atingido")
        return StoryRec(s.nextId("story").toInt(), me.id, url, caption?.ifBlank { null }, type, envelope, mentions).also { all += it }
    }

    private fun ids(raw: String?): List<Int> =
        raw?.let { runCatching { s.gson.fromJson(it, Array<Int>::class.java).toList() }.getOrNull() } ?: emptyList()

    private fun need(c: Call, id: Int) = all.firstOrNull { it.id == id && canSee(it, c.me) } ?: refuse(404, "Story não encontrado")

    /**
     * The options of the poll a vote names, read from its "\u0002poll\u0002question\u0002opt..." text;
     * null for a sealed (e2e) story, whose options the stand-in cannot read.
     */
    private fun pollOptions(c: Call, type: String, id: Long): List<String>? {
        val text = if (type == "story") need(c, id.toInt()).also { if (it.mediaType == "e2e") return null }.caption
        else s.groups.mine(c.me).firstNotNullOfOrNull { g -> g.msgs.firstOrNull { it.id == id && !it.deletedForAll } }?.content
            ?: refuse(404, "Enquete não encontrada")
        val fields = text?.split("\u0002") ?: emptyList()
        if (fields.getOrNull(1) != "poll") refuse(400, "Não é uma enquete")
        return fields.drop(3)
    }

    override fun install() {
        s.route("POST", "api/stories/upload") { c ->
            val f = c.file("image", "video")
            val type = if (f.name == "video") "video" else "image"
            val url = s.store("story", f.fileName, f.type, f.bytes)
            s.ok("story" to json(add(c.me, url, c.text("caption"), type, null, ids(c.text("mentions")))))
        }
        s.route("POST", "api/stories/upload-e2e") { c ->
            val url = c.need("media_url")
            if (url !in s.files) refuse(400, "Mídia não encontrada")
            val mentions = c.json.getAsJsonArray("mentions")?.map { it.asInt } ?: emptyList()
            s.ok("story" to json(add(c.me, url, null, "e2e", c.need("envelope"), mentions)))
        }
        s.route("GET", "api/stories/user/#") { c ->
            s.ok("stories" to active(c.int(), c.me).map { json(it) }, "isOwn" to (c.int() == c.me.id))
        }
        s.route("POST", "api/stories/delete") { c ->
            val st = all.firstOrNull { it.id == c.needInt("story_id") && it.userId == c.me.id } ?: refuse(404, "Story não encontrado")
            all.remove(st)
            s.ok()
        }
        s.route("POST", "api/stories/view") { c ->
            val st = need(c, c.needInt("story_id"))
            val ghost = c.me.storyGhost && c.me.isVip
            if (st.userId != c.me.id && !ghost) st.views.putIfAbsent(c.me.id, System.currentTimeMillis())
            s.ok()
        }
        s.route("POST", "api/stories/#/reply") { c ->
            val st = need(c, c.int())
            if (st.userId == c.me.id) refuse(400, "Não é possível responder ao próprio story")
            s.chat.send(c.me, st.userId, c.need("content"), c.text("storyImageUrl") ?: st.imageUrl)
            s.ok()
        }
        s.route("GET", "api/stories/#/views") { c ->
            val st = all.firstOrNull { it.id == c.int() && it.userId == c.me.id } ?: refuse(404, "Story não encontrado")
            s.ok("viewers" to st.views.entries.reversed().mapNotNull { (uid, at) ->
                val u = s.accounts.get(uid) ?: return@mapNotNull null
                mapOf("id" to uid, "display_name" to u.name, "avatar_url" to u.avatar, "viewed_at" to FennotroStubServer.time(at))
            })
        }
        // No official account exists on the stand-in.
        s.route("GET", "api/stories/official") { _ -> s.ok() }
        s.route("POST", "api/enquetes/votar") { c ->
            val type = c.need("entity_type")
            val id = c.need("entity_id").toLongOrNull() ?: refuse(400, "Campo inválido: entity_id")
            val option = c.need("option")
            if (pollOptions(c, type, id)?.contains(option) == false) refuse(400, "Opção inválida")
            votes.getOrPut(type to id) { LinkedHashMap() }[c.me.id] = option
            s.ok()
        }
        s.route("GET", "api/enquetes/*/#/votos") { c ->
            pollOptions(c, c.params[0], c.long(1))
            s.ok("votes" to (votes[c.params[0] to c.long(1)] ?: emptyMap()).mapNotNull { (uid, option) ->
                val u = s.accounts.get(uid) ?: return@mapNotNull null
                mapOf("user_id" to uid, "display_name" to u.name, "avatar_url" to u.avatar, "option" to option)
            })
        }
    }
}
