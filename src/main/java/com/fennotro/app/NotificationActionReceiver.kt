/*
 * Receives the action buttons of notifications: reject call, reply and mark read. goAsync keeps
 * the broadcast alive while a coroutine on the IO dispatcher makes the network call. The finally
 * block always calls finish. An unknown action does nothing.
 */
package com.fennotro.app

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.RemoteInput
import com.fennotro.app.data.api.ApiClient
import com.fennotro.app.data.api.MarkReadRequest
import com.fennotro.app.data.api.PvSendRequest
import com.fennotro.app.data.api.RejectCallRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** The actions of FennotroMessagingService's notifications: reply, mark as read, reject a call. */
class NotificationActionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val senderId = intent.getIntExtra("sender_id", 0)
        val notificationId = intent.getIntExtra("notification_id", 0)
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The system still expects finish() within a short time, so every path below must end in
        // the finally block.
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                when (intent.action) {
                    "REJECT_CALL" -> {
                        // A call notification is removed before the network call, so it goes away
                        // even if the reject fails.
                        nm.cancel(notificationId)
                        val callId = intent.getStringExtra("call_id")?.takeIf { it.isNotEmpty() }
                        // Recording the id stops MainActivity from ringing this call again when a
                        // later intent arrives.
                        callId?.let { MainApp.endedCallIds.add(it) }
                        ApiClient.api.rejectCall(RejectCallRequest(senderId, callId))
                    }
                    "REPLY" -> {
                        val text = RemoteInput.getResultsFromIntent(intent)
                            ?.getCharSequence(FennotroMessagingService.KEY_REPLY_TEXT)?.toString()?.trim()
                        // A blank or missing reply sends nothing, but the notification is still
                        // cancelled.
                        if (!text.isNullOrEmpty()) ApiClient.api.sendPvMessage(PvSendRequest(senderId, text))
                        // This is reached only after a successful send. A failed send throws first
                        // and leaves the notification in place.
                        nm.cancel(notificationId)
                    }
                    "MARK_READ" -> {
                        ApiClient.api.markRead(MarkReadRequest(senderId))
                        nm.cancel(notificationId)
                    }
                }
            } catch (_: Exception) {
                // No connection: the notification stays, so the action can be tried again.
            } finally {
                // Runs after success and after a caught exception alike.
                pending.finish()
            }
        }
    }
}
