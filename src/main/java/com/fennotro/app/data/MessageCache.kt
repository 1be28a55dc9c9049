/*
 * Keeps the conversation list and per-peer message lists as JSON strings in one private
 * SharedPreferences file. Each change reads the whole list, edits it and writes it back. Confirmed
 * and pending messages for a peer sit under separate keys: saveMessages drops pending items,
 * savePending keeps only them, and clearMessages wipes both. Reads with no stored key, or with
 * JSON that fails to parse, return an empty list. Callers get a single shared instance through the
 * companion's get.
 */
package com.fennotro.app.data

import android.content.Context
import android.content.SharedPreferences

import com.google.gson.Gson
import com.fennotro.app.data.model.Conversation
import com.fennotro.app.data.model.Message

/**
 * Cache local de mensagens em SharedPreferences.
 * Chaves: "convs" (lista de conversas JSON) e
 *         "msgs_<peerId>" (lista de mensagens confirmadas JSON)
 *
 * Mensagens pendentes (envio em andamento / retry) ficam em namespace
 * SEPARADO ("pending_<peerId>") para NUNCA poluir o cache confirmado.
 */
class MessageCache(context: Context) {
    private val prefs = context.getSharedPreferences("fennotro_cache", Context.MODE_PRIVATE)
    private val gson = Gson()

    // ── Conversas ──────────────────────────────────────────────────────────────

    fun getConversations(): List<Conversation> = try {
        // A missing key returns early; bad JSON throws inside the try and also yields an empty
        // list.
        val json = prefs.getString("convs", null) ?: return emptyList()
        // Parsing into an array class gives Gson a concrete element type; the result is then
        // copied into a List.
        gson.fromJson(json, Array<Conversation>::class.java).toList()
    } catch (_: Exception) { emptyList() }

    fun saveConversations(list: List<Conversation>) {
        prefs.edit().putString("convs", gson.toJson(list)).apply()
    }

    fun removeConversation(userId: Int) {
        // Drops every conversation with that userId; an unknown id writes the same list back.
        saveConversations(getConversations().filter { it.userId != userId })
    }

    // ── Mensagens confirmadas ──────────────────────────────────────────────────

    fun getMessages(peerId: Int): List<Message> = try {
        val json = prefs.getString("msgs_$peerId", null) ?: return emptyList()
        gson.fromJson(json, Array<Message>::class.java).toList()
    } catch (_: Exception) { emptyList() }

    fun saveMessages(peerId: Int, messages: List<Message>) {
        // Nunca salva mensagens pendentes no cache confirmado
        val toSave = messages.filter { !it.isPending }.takeLast(200)
        prefs.edit().putString("msgs_$peerId", gson.toJson(toSave)).apply()
    }

    fun clearMessages(peerId: Int) {
        // Removing both keys leaves no pending entry behind for that peer.
        prefs.edit().remove("msgs_$peerId").remove("pending_$peerId").apply()
    }

    // ── Mensagens pendentes (envio em andamento) ───────────────────────────────

    fun getPending(peerId: Int): List<Message> = try {
        val json = prefs.getString("pending_$peerId", null) ?: return emptyList()
        gson.fromJson(json, Array<Message>::class.java).toList()
    } catch (_: Exception) { emptyList() }

    fun addPending(peerId: Int, msg: Message) {
        val list = getPending(peerId).toMutableList()
        // If a message with the same id is already stored, the first copy is kept and the list is
        // written back unchanged.
        if (list.none { it.id == msg.id }) list.add(msg)
        prefs.edit().putString("pending_$peerId", gson.toJson(list)).apply()
    }

    fun removePending(peerId: Int, tempId: Long) {
        // Removes every entry whose id equals tempId; an empty result is stored as an empty array,
        // and the key is not removed.
        val list = getPending(peerId).filter { it.id != tempId }
        prefs.edit().putString("pending_$peerId", gson.toJson(list)).apply()
    }

    /** Keeps only the pending items of [messages] under pending_<peerId>. */
    fun savePending(peerId: Int, messages: List<Message>) {
        // Replaces the whole pending list instead of merging with entries added by addPending.
        prefs.edit().putString("pending_$peerId", gson.toJson(messages.filter { it.isPending })).apply()
    }

    fun clearPending(peerId: Int) {
        prefs.edit().remove("pending_$peerId").apply()
    }

    companion object {
        /**
         * Volatile plus the second null check inside synchronized means only one instance is built
         * and other threads see it.
         */
        @Volatile private var instance: MessageCache? = null
        fun get(context: Context): MessageCache =
            instance ?: synchronized(this) {
                // Always built from the application context, whatever context the caller passes.
                instance ?: MessageCache(context.applicationContext).also {
                    instance = it
                }
            }
    }
}
