/*
 * Turns incoming Firebase Cloud Messaging pushes into Android notifications for chat messages,
 * incoming calls, missed calls and call cancellations. onMessageReceived reads the data payload
 * and decrypts an optional end-to-end `enc` field. It then drops pushes it should ignore, derives
 * a per-conversation notification id and builds either a call-style notification or a threaded
 * MessagingStyle one. Before each notification it calls ensureChannels so the channels exist on
 * Android O and later. Avatars are downloaded synchronously on the service thread through
 * loadAvatar, then cropped by toCircle and shown as the large icon and person icon. The
 * process-wide sets on MainApp record cancelled and ended calls and the call-screen state.
 */
package com.fennotro.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.core.app.RemoteInput
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.fennotro.app.data.api.ApiClient
import com.fennotro.app.data.e2e.E2E
import java.io.File

class FennotroMessagingService : FirebaseMessagingService() {

    /**
     * Re-registration is only scheduled when a user session exists. When logged out, a new token
     * is not sent from here.
     */
    override fun onNewToken(token: String) {
        // Quando o FCM emite um token novo, agenda o re-registro apenas se logado
        val app = application as MainApp
        if (app.sessionStore.isLoggedIn) FcmTokenWorker.scheduleOnce(this)
    }

    /**
     * Title falls back from the notification payload, to the data `title`, to the fixed app name.
     * A push with no decryptable text and no plain body returns here without notifying.
     */
    override fun onMessageReceived(message: RemoteMessage) {
        val title  = message.notification?.title
            ?: message.data["title"] ?: "Fennotro"
        // E2E: a sync-push pode vir com `enc`; decifra no device. Se não houver
        // `enc` ou não decifrar, cai no texto em claro da notificação/dados.
        val enc = message.data["enc"]?.takeIf { it.isNotBlank() }
        // If decryption returns null or blank text, the plain body is used instead, so an
        // undecryptable message still shows whatever clear text the server sent.
        val decryptedText = enc?.let { E2E.decrypt(it)?.text }
            ?.takeIf { it.isNotBlank() }
        val body = decryptedText
            ?: (message.notification?.body ?: message.data["body"]) ?: return
        val type     = message.data["type"] ?: "message"
        // Missing or non-numeric ids become 0, and every later check treats 0 as absent.
        val senderId = message.data["sender_id"]?.toIntOrNull() ?: 0
        val groupId  = message.data["group_id"]?.toIntOrNull()  ?: 0
        val callType = message.data["call_type"] ?: ""

        // Ignora push do próprio user.
        val myId = (application as MainApp).sessionStore.user?.id ?: 0
        // Only suppressed when both ids are known and positive, so an unknown sender or a
        // logged-out state never hides a push.
        if (myId > 0 && senderId > 0 && senderId == myId) return

        val callId = message.data["call_id"] ?: ""
        val isCancel   = type == "call" && callType == "cancel"
        // A call counts as missed only with `call_type` of "missed" or "cancelled". A "call" push
        // with "cancel" is a remote hang-up instead, and any other call push is treated as
        // incoming.
        val isMissed   = (type == "call" || type == "call_missed") && (callType == "missed" || callType == "cancelled")
        val isIncoming = type == "call" && !isCancel && !isMissed

        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Channels must exist before notify, because on O and later a notification on a missing
        // channel is not shown.
        ensureChannels(notificationManager)

        // Sinal de cancelamento remoto: SÓ fecha/limpa a notificação de chamada
        // e registra o cancelamento; não mexe na UI a partir do FCM.
        if (isCancel) {
            if (senderId > 0) {
                // An incoming call from a sender with no group id is posted under id senderId, so
                // this removes that ringing notification. The entry stores "callId|millis" so
                // other code can match the cancelled call and tell when it happened.
                notificationManager.cancel(senderId)
                MainApp.cancelledCalls[senderId] = "$callId|${System.currentTimeMillis()}"
            }
            return
        }

        if (isIncoming) {
            // `sent_at` is compared against currentTimeMillis, so it is read as epoch
            // milliseconds. A call sent 31_000 ms ago is over the 30_000 limit, so its
            // notification is cleared and it is not shown.
            val serverTs = message.data["sent_at"]?.toLongOrNull() ?: 0L
            if (serverTs > 0) {
                if (System.currentTimeMillis() - serverTs > 30_000) {
                    notificationManager.cancel(senderId)
                    return
                }
            }
            // Filtra cedo:
            //  - callId já está em endedCallIds → ignora
            //  - tela de chamada já ativa → ignora pra não encavalar tela
            if (callId.isNotEmpty() && MainApp.endedCallIds.contains(callId)) return
            if (MainApp.isCallScreenActive()) return
        }

        // Offsets keep id ranges apart: a missed call from sender 7 gets 3_000_007, group 42 gets
        // 1_000_042, and a story reply from 7 gets 2_500_007. A plain DM uses the sender id
        // itself. With no ids, the current time modulo Int.MAX_VALUE gives a fresh id so the
        // notification does not replace another.
        val conversationId = when {
            isMissed && senderId > 0 -> 3_000_000 + senderId
            groupId  > 0 -> 1_000_000 + groupId
            type == "story_mention" && senderId > 0 -> 2_000_000 + senderId
            type == "story_reply" && senderId > 0 -> 2_500_000 + senderId
            senderId > 0 -> senderId
            else -> (System.currentTimeMillis() % Int.MAX_VALUE).toInt()
        }

        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            // Incoming calls carry the offer SDP and call id in extras so MainActivity can open
            // the call screen directly from a tap or from the full-screen intent.
            if (isIncoming && senderId > 0) {
                // Incoming call: abre direto a tela de chamada. Roteia via
                // launch intent + extras.
                putExtra("incoming_call_sender_id", senderId)
                putExtra("incoming_call_name", title)
                putExtra("incoming_call_avatar", message.data["avatar_url"] ?: "")
                putExtra("incoming_call_type", callType.ifEmpty { "voice" })
                putExtra("incoming_call_sdp", message.data["sdp"] ?: "")
                putExtra("incoming_call_id", callId)
            } else {
                // A blank or missing `url` falls back to a route built from the group or sender
                // id, and to "/" when neither is present.
                val url = message.data["url"].orEmpty().ifEmpty {
                    when { groupId > 0 -> "/grupos/$groupId"; senderId > 0 -> "/pv/$senderId"; else -> "/" }
                }
                putExtra("push_url",       url)
                putExtra("push_title",     title)
                putExtra("push_avatar",    message.data["avatar_url"] ?: "")
                putExtra("push_sender_id", senderId)
                putExtra("push_group_id",  groupId)
                putExtra("push_type",      type)
            }
        }
        // The request code is the conversation id, so each conversation keeps its own
        // PendingIntent. FLAG_UPDATE_CURRENT swaps in the newest extras for that conversation.
        val contentPi = PendingIntent.getActivity(this, conversationId, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        // Avatar circular é o "app icon" da notificação de chamada — não o
        // ícone quadrado do launcher. Baixa em background bloqueante (estamos
        // numa thread do FirebaseMessagingService, pode dar I/O).
        val avatarUrl = message.data["avatar_url"].orEmpty().takeIf { it.isNotBlank() }
        // Absolute http(s) URLs are used as they are. Any other value is treated as a
        // server-relative path and resolved through ApiClient.serverUrl.
        val absoluteAvatar = avatarUrl?.let { if (it.startsWith("http")) it else ApiClient.serverUrl("https://chat.example$it") }
        val avatarBitmap = absoluteAvatar?.let { loadAvatar(it) }
        val circleBitmap = avatarBitmap?.let { toCircle(it) }
        val largeIconObj = circleBitmap?.let {
            try { androidx.core.graphics.drawable.IconCompat.createWithBitmap(it) } catch (_: Exception) { null }
        }
        // This person is used as the sender of one-to-one messages in the MessagingStyle history.
        val senderPerson = Person.Builder().setName(title).also { b ->
            largeIconObj?.let { b.setIcon(it) }
        }.build()
        // Canal _v2 com som custom; o antigo "fennotro_messages" é removido em ensureChannels.
        val channelId = if (isIncoming || isMissed) CHANNEL_CALLS else CHANNEL_MESSAGES

        // The small icon is the app's own drawable. The large icon is set only when an avatar was
        // actually downloaded and decoded.
        val builder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setContentIntent(contentPi)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
        circleBitmap?.let { builder.setLargeIcon(it) }
        // Pre-Oreo não lê o canal; aí setamos o som custom na própria notificação.
        if (!(isIncoming || isMissed) && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder.setSound(fennotroSoundUri())
        }

        if (isIncoming) {
            // The reject broadcast carries the call id and the notification id so the receiver can
            // decline the right call and clear the matching notification.
            val rejectIntent = Intent(this, NotificationActionReceiver::class.java).apply {
                action = "REJECT_CALL"
                putExtra("sender_id", senderId)
                putExtra("notification_id", conversationId)
                putExtra("call_id", callId)
            }
            // The offset of 300_000 keeps this request code apart from the reply (100_000 plus
            // sender id) and mark-read (200_000 plus sender id) broadcasts.
            val rejectPi = PendingIntent.getBroadcast(this, senderId + 300_000, rejectIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

            val callPerson = Person.Builder().setName(title).also { b ->
                largeIconObj?.let { b.setIcon(it) }
            }.build()

            // The notification stays ongoing and opens as a full-screen intent, so it remains
            // until answered, rejected or cancelled by a later cancel push.
            builder.setCategory(NotificationCompat.CATEGORY_CALL)
                .setFullScreenIntent(contentPi, true)
                .setOngoing(true)
            // CallStyle supplies the system answer and decline buttons on Android 12 (S) and
            // later. Older versions get two plain actions that point to the same PendingIntents.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                builder.setStyle(NotificationCompat.CallStyle.forIncomingCall(
                    callPerson, rejectPi, contentPi))
            } else {
                builder.addAction(NotificationCompat.Action(0, "✅ Atender", contentPi))
                builder.addAction(NotificationCompat.Action(0, "❌ Recusar", rejectPi))
            }
        } else if (isMissed) {
            // This is a plain string category, not a NotificationCompat constant. A missed call
            // gets no actions and no style, and a tap opens the conversation route.
            builder.setCategory("missed_call")
        } else if (callType.isEmpty()) {
            // Only pushes with an empty `call_type` reach the messaging branch. A call push that
            // is neither incoming nor missed shows as a plain notification without a style.
            val me = Person.Builder().setName("Você").build()
            // Extrai o MessagingStyle existente dessa notificação (se houver) pra
            // preservar o histórico de mensagens. Se não houver, cria um novo.
            val active = notificationManager.activeNotifications.find { it.id == conversationId }
            // Reading the style back from the active notification with the same id is what keeps
            // the history. Once the user dismisses it, a new style starts with only the latest
            // message.
            val style: NotificationCompat.MessagingStyle =
                active?.notification?.let {
                    @Suppress("DEPRECATION")
                    NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(it)
                } ?: NotificationCompat.MessagingStyle(me)
            if (groupId > 0) style.setConversationTitle(title).setGroupConversation(true)
            // Group bodies are expected as "Name: text". For "Ana: hi" the sender is "Ana" and the
            // text is "hi". Without ": " the sender falls back to the title and the whole body is
            // kept.
            val senderName = if (groupId > 0) body.substringBefore(": ", title) else title
            val text = if (groupId > 0 && body.contains(": ")) body.substringAfter(": ") else body
            style.addMessage(text, System.currentTimeMillis(),
                if (groupId > 0) Person.Builder().setName(senderName).build() else senderPerson)
            // Mantém no máximo 8 mensagens no histórico
            while (style.messages.size > 8) style.messages.removeAt(0)
            builder.setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setStyle(style)
            // Reply + Mark as read só em DMs
            if (type == "pv" && senderId > 0 && groupId == 0) {
                // The reply PendingIntent must be mutable on S and later so the system can fill in
                // the RemoteInput text. The mark-read intent carries nothing extra and stays
                // immutable.
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                    (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
                val remoteInput = RemoteInput.Builder(KEY_REPLY_TEXT)
                    .setLabel("Responder…").build()
                val replyIntent = Intent(this, NotificationActionReceiver::class.java).apply {
                    action = "REPLY"
                    putExtra("sender_id", senderId)
                    putExtra("notification_id", conversationId)
                }
                val replyPi = PendingIntent.getBroadcast(
                    this, 100_000 + senderId, replyIntent,
                    flags)
                builder.addAction(NotificationCompat.Action.Builder(
                    0, "Responder", replyPi).addRemoteInput(remoteInput).build())

                val readIntent = Intent(this, NotificationActionReceiver::class.java).apply {
                    action = "MARK_READ"
                    putExtra("notification_id", conversationId)
                    putExtra("sender_id", senderId)
                }
                val readPi = PendingIntent.getBroadcast(
                    this, 200_000 + senderId, readIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                builder.addAction(NotificationCompat.Action(0, "Marcar como lida", readPi))
            }
        }

        // Posting under the same conversation id replaces the earlier notification, which is how
        // message history grows in a single entry.
        notificationManager.notify(conversationId, builder.build())
    }

    // ── Avatar loading ─────────────────────────────────────────────────────

    /** Baixa o avatar (cache 3 dias num subdir do cache) com request síncrona
     *  via OkHttp; em erro usa o arquivo em cache, se houver, senão null. */
    private fun loadAvatar(url: String): android.graphics.Bitmap? {
        // The cache file name is the 40-character SHA-1 hex of the URL, so each distinct URL maps
        // to one file.
        val cacheDir = File(cacheDir, "push_avatars").apply { mkdirs() }
        val cached = File(cacheDir, java.security.MessageDigest.getInstance("SHA-1")
            .digest(url.toByteArray()).joinToString("") { "%02x".format(it) })
        // 3*24*3600*1000 is 259_200_000 ms. A file younger than that is decoded and returned
        // without any network call.
        if (cached.exists() && System.currentTimeMillis() - cached.lastModified() < 3*24*3600*1000L) {
            val b = android.graphics.BitmapFactory.decodeFile(cached.path)
            if (b != null) return b
        }
        return try {
            val req = okhttp3.Request.Builder().url(url).build()
            // This blocking call runs on the messaging-service thread. `use` closes the response
            // on every early return.
            ApiClient.quickClient.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return null
                // Bytes are written to the cache only after they decode into a bitmap, so
                // undecodable responses are never cached.
                val bytes = resp.body?.bytes() ?: return null
                val bmp = android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                    ?: return null
                try { cached.writeBytes(bytes) } catch (_: Exception) {}
                bmp
            }
        } catch (_: Exception) {
            // On an exception, an expired cache file is still used rather than showing no avatar.
            if (cached.exists()) android.graphics.BitmapFactory.decodeFile(cached.path) else null
        }
    }

    /** URI do som custom do Fennotro (res/raw/fennotro_notification). */
    private fun fennotroSoundUri(): Uri =
        Uri.parse("android.resource://${packageName}/${R.raw.fennotro_notification}")

    /** Corta o bitmap em círculo perfeito (IG/WhatsApp style). */
    private fun toCircle(source: android.graphics.Bitmap): android.graphics.Bitmap {
        // The output is a square with side equal to the shorter edge.
        val size = minOf(source.width, source.height)
        val output = android.graphics.Bitmap.createBitmap(size, size,
            android.graphics.Bitmap.Config.ARGB_8888)
        val canvas = android.graphics.Canvas(output)
        val paint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG)
        // The circle is drawn first as the mask. SRC_IN then keeps bitmap pixels only where the
        // circle was painted.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint)
        paint.xfermode = android.graphics.PorterDuffXfermode(android.graphics.PorterDuff.Mode.SRC_IN)
        // Negative offsets center-crop the longer side: a 200x100 source gives size 100, left -50
        // and top 0.
        val left = (size - source.width) / 2f
        val top  = (size - source.height) / 2f
        canvas.drawBitmap(source, left, top, paint)
        return output
    }

    // ── Channels ───────────────────────────────────────────────────────────

    private fun ensureChannels(nm: NotificationManager) {
        // Before Android O there are no channels. Sound and priority come from the builder
        // instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        // Canal NOVO com som do Fennotro. O som de um canal não muda depois de
        // criado — por isso o id _v2. O antigo "fennotro_messages" é deletado
        // na criação do novo.
        if (nm.getNotificationChannel(CHANNEL_MESSAGES) == null) {
            val soundAttrs = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
            nm.createNotificationChannel(NotificationChannel(CHANNEL_MESSAGES,
                "Mensagens", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Mensagens, menções e avisos do Fennotro"
                setSound(fennotroSoundUri(), soundAttrs)
                enableVibration(true)
                vibrationPattern = longArrayOf(0, 180, 90, 180)
            })
            try { nm.deleteNotificationChannel(OLD_CHANNEL_MESSAGES) } catch (_: Exception) {}
        }
        // Canal único de chamadas (recebidas + perdidas)
        val ringtoneUri = android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_RINGTONE)
        val audioAttrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        // Created only if absent, so later changes to this sound or vibration do not reach devices
        // that already have the channel.
        if (nm.getNotificationChannel(CHANNEL_CALLS) == null) {
            nm.createNotificationChannel(NotificationChannel(CHANNEL_CALLS, "Chamadas", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Notificações de chamadas de voz e vídeo"
                setSound(ringtoneUri, audioAttrs)
                enableVibration(true)
                vibrationPattern = longArrayOf(0, 1000, 500, 1000, 500, 1000)
                lockscreenVisibility = android.app.Notification.VISIBILITY_PUBLIC
            })
        }
    }

    companion object {
        const val CHANNEL_MESSAGES = "fennotro_messages_v2"   // v2 = canal com som do Fennotro
        const val CHANNEL_CALLS    = "fennotro_calls_v2"
        /**
         * The reply action's RemoteInput stores the typed text under this key, so the code that
         * reads the reply must use the same key.
         */
        const val KEY_REPLY_TEXT   = "reply_text"
        private const val OLD_CHANNEL_MESSAGES = "fennotro_messages" // canal antigo, deletado na migração
    }
}
