package com.fennotro.app.util

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.fennotro.app.data.api.LinkPreviewResponse
import java.util.concurrent.ConcurrentHashMap

/**
 * Cache persistente (SharedPreferences) dos "cartões de link" já resolvidos, mantido
 * em memória e entre aberturas do app.
 */
object LinkPreviewStore {

    private const val PREFS = "link_previews_v2"
    private const val MAX_ENTRIES = 600

    private var prefs: SharedPreferences? = null
    private val gson = Gson()
    private val memory = ConcurrentHashMap<String, LinkPreviewResponse>()
    private val failedAt = ConcurrentHashMap<String, Long>()

    fun init(context: Context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }

    /**
     * Reads memory first, then prefs; a corrupt or unparsable JSON entry is treated as a miss and
     * is not removed.
     */
    fun get(url: String): LinkPreviewResponse? {
        memory[url]?.let { return it }
        val raw = prefs?.getString(url, null) ?: return null
        val parsed = runCatching { gson.fromJson(raw, LinkPreviewResponse::class.java) }
            .getOrNull() ?: return null
        memory[url] = parsed
        return parsed
    }

    fun put(url: String, preview: LinkPreviewResponse) {
        memory[url] = preview
        failedAt.remove(url)
        val store = prefs ?: return
        // Passou do limite: descarta o cache persistido inteiro.
        if (store.all.size > MAX_ENTRIES) store.edit().clear().apply()
        store.edit().putString(url, gson.toJson(preview)).apply()
    }

    /** Falha recente não deve ser re-tentada logo de cara. */
    private const val RETRY_AFTER_MS = 60_000L

    /**
     * A URL with no recorded failure can be tried immediately; after a failure it waits over 60 s.
     * Failures live only in memory, so restarting resets them.
     */
    fun canRetry(url: String): Boolean {
        val last = failedAt[url] ?: return true
        return System.currentTimeMillis() - last > RETRY_AFTER_MS
    }

    fun markFailed(url: String) {
        failedAt[url] = System.currentTimeMillis()
    }
}
