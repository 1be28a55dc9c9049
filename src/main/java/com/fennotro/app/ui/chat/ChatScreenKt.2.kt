package com.fennotro.app.ui.chat

import android.net.Uri
import androidx.compose.runtime.MutableState
import com.fennotro.app.data.MessageCache
import com.fennotro.app.data.api.ApiClient
import com.fennotro.app.data.api.SendMessageRequest
import com.fennotro.app.data.model.Message
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.io.readBytes
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody

private fun msgDateLabel(raw: String?): String {
    if (raw.isNullOrBlank()) return ""
    val date = parseFlexDate(raw) ?: return ""
    val br = Locale("pt", "BR")
    val fmt = SimpleDateFormat("yyyy-MM-dd", br)
    val today = fmt.format(Date())
    // "Yesterday" is 24 hours back, using the device time zone, unlike formatLastSeen, which uses
    // São Paulo.
    val yesterday = fmt.format(Date(System.currentTimeMillis() - 86_400_000))
    val day = fmt.format(date)
    return when (day) {
        today -> "Hoje"
        yesterday -> "Ontem"
        else -> SimpleDateFormat("dd/MM/yyyy", br).format(date)
    }
}

// Reenvia as mensagens pendentes (texto ou áudio local); só uma execução por vez.
private suspend fun chatScreenFlushPending(
    ab: java.util.concurrent.atomic.AtomicBoolean,
    cache: MessageCache,
    receiverId: Int,
    state: MutableState<List<Message>>
) {
    // compareAndSet makes overlapping calls return at once instead of sending the same pending
    // message twice; the finally block always clears the flag, even when an exception escapes.
    if (!ab.compareAndSet(false, true)) return
    try {
        for (pm in cache.getPending(receiverId)) {
            val audioUri = pm.imageUrl?.takeIf { it.startsWith("file://") }
            when {
                // Text wins when content is set, even if imageUrl also holds a local file.
                pm.content != null -> {
                    try {
                        val resp = ApiClient.api.sendPvMessage(receiverId, SendMessageRequest(
                            content = pm.content,
                            replyTo = pm.replyTo
                        ))
                        // Só apaga o pending depois da mensagem real existir.
                        // Se o servidor não devolver a mensagem, mantém na fila.
                        val real = resp.message ?: continue
                        cache.removePending(receiverId, pm.id)
                        // The pending placeholder is swapped for the server message, and
                        // distinctBy keeps one copy if the real message is already in the list.
                        val cur = chatMessages(state).filter { it.id != pm.id }
                        setChatMessages(state, (cur + real).distinctBy { it.id })
                        // Only non-pending messages go to the saved history; pending ones live in
                        // the pending queue alone.
                        cache.saveMessages(receiverId, chatMessages(state).filter { !it.isPending })
                    } catch (_: Exception) { /* mantém na fila */ }
                }
                audioUri != null -> {
                    try {
                        val path = Uri.parse(audioUri).path
                        // With no readable path or no file on disk the audio can never be sent, so
                        // it is dropped from the queue and the screen instead of being retried
                        // forever.
                        if (path == null) {
                            cache.removePending(receiverId, pm.id)
                            setChatMessages(state, chatMessages(state).filter { it.id != pm.id })
                            continue
                        }
                        val audioFile = File(path)
                        if (!audioFile.exists()) {
                            cache.removePending(receiverId, pm.id)
                            setChatMessages(state, chatMessages(state).filter { it.id != pm.id })
                            continue
                        }
                        val bytes = audioFile.readBytes()
                        val reqBody = bytes.toRequestBody("audio/mp4".toMediaTypeOrNull())
                        val part = okhttp3.MultipartBody.Part.createFormData(
                            "audio", audioFile.name, reqBody)
                        // The upload and the message are two requests. If the upload succeeds but
                        // no URL or message comes back, the item stays queued and the upload is
                        // repeated on the next run.
                        val uploadResp = ApiClient.api.sendAudio(part, receiverId=receiverId)
                        val url = uploadResp.url ?: continue
                        val resp = ApiClient.api.sendPvMessage(receiverId, SendMessageRequest(
                            url = url,
                            replyTo = pm.replyTo
                        ))
                        val real = resp.message ?: continue
                        cache.removePending(receiverId, pm.id)
                        // The local file is deleted only after the pending entry is gone, so a
                        // failed send can still find it.
                        audioFile.delete()
                        val cur = chatMessages(state).filter { it.id != pm.id }
                        setChatMessages(state, (cur + real).distinctBy { it.id })
                        cache.saveMessages(receiverId, chatMessages(state).filter { !it.isPending })
                    } catch (_: Exception) { /* mantém na fila */ }
                }
            }
        }
    } finally {
        ab.set(false)
    }
}

// ── Helpers ───────────────────────────────────────────────────────────────────

/** Retorna a mensagem de erro do servidor (campo "error" do JSON) ou mensagem padrão. */
private fun sendErrorMessage(e: Exception): String {
    // Only HTTP errors carry a server body; any other exception is reported as a connectivity
    // problem.
    if (e is retrofit2.HttpException) {
        return try {
            val body = e.response()?.errorBody()?.string() ?: ""
            com.google.gson.JsonParser.parseString(body).asJsonObject
                .get("error")?.asString ?: "Não foi possível enviar. Tente de novo."
        } catch (_: Exception) { "Não foi possível enviar. Tente de novo." }
    }
    return "Não foi possível enviar. Verifique sua internet."
}

private fun formatLastSeen(raw: String): String {
    // A time with no zone is taken as UTC; "2024-05-01 13:00:00" becomes "2024-05-01T13:00:00Z".
    // take(20) cuts fractional seconds, so "…:00.123Z" is parsed as "…:00Z". A "+hh:mm" offset is
    // cut off and its time read as UTC.
    val norm = if (!raw.endsWith("Z") && !raw.contains("+")) raw.replace(' ', 'T') + "Z" else raw
    val date = try {
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", java.util.Locale("pt", "BR"))
            .apply { timeZone = java.util.TimeZone.getTimeZone("UTC") }
            .parse(norm.take(20)) ?: return ""
    } catch (_: Exception) { return "" }
    val brTz = java.util.TimeZone.getTimeZone("America/Sao_Paulo")
    val br = java.util.Locale("pt", "BR")
    val timeFmt = SimpleDateFormat("HH:mm", br).apply { timeZone = brTz }
    val dayFmt  = SimpleDateFormat("yyyy-MM-dd", br).apply { timeZone = brTz }
    val dateFmt = SimpleDateFormat("dd/MM/yyyy", br).apply { timeZone = brTz }
    val now = Date()
    val today = dayFmt.format(now)
    val yesterday = dayFmt.format(Date(now.time - 86_400_000))
    val msgDay = dayFmt.format(date)
    return when (msgDay) {
        today -> "Visto hoje às ${timeFmt.format(date)}"
        yesterday -> "Visto ontem às ${timeFmt.format(date)}"
        else -> "Visto em ${dateFmt.format(date)}"
    }
}
