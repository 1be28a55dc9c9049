/*
 * Keeps a call running in the foreground while the app is in the background. The companion's
 * start() packs the peer name and the video flag into an intent. onStartCommand reads them back,
 * builds an ongoing notification in a low-importance channel and promotes the service to the
 * foreground with the phone-call type. If that promotion throws, the service stops itself.
 * START_NOT_STICKY keeps a killed service from being recreated, and stop() ends it.
 */
package com.fennotro.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

/** Serviço em primeiro plano que mantém a chamada viva (microfone e câmera) com a tela fora do app. */
class CallService : Service() {
    /**
     * Binding is not offered; the service is only started and stopped through the companion's
     * start() and stop().
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A missing extra gives an empty name, which the notification later replaces with its
        // fallback text.
        val name = intent?.getStringExtra(EXTRA_NAME).orEmpty()
        // "== true" turns a null intent or a missing extra into false, so the title falls back to
        // a voice call.
        val video = intent?.getBooleanExtra(EXTRA_VIDEO, false) == true
        val nm = getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created on every start. Creating an existing channel again does not
            // add a second one.
            nm?.createNotificationChannel(NotificationChannel(CHANNEL, "Chamadas em andamento", NotificationManager.IMPORTANCE_LOW))
        }
        // This is null when the package has no launcher intent. The notification is then built
        // with no tap action.
        val open = packageManager.getLaunchIntentForPackage(packageName)?.let {
            // Recent Android versions require FLAG_IMMUTABLE or FLAG_MUTABLE. FLAG_UPDATE_CURRENT
            // refreshes an existing PendingIntent with request code 0 instead of keeping its old
            // extras.
            PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        }
        val notification = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.sym_call_outgoing)
            .setContentTitle(if (video) "Chamada de vídeo" else "Chamada de voz")
            .setContentText(name.ifBlank { "Chamada em andamento" })
            .setOngoing(true)
            .setContentIntent(open)
            .build()
        try {
            // This must run soon after ContextCompat.startForegroundService, or the system ends
            // the app.
            ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL)
        } catch (_: Exception) {
            // Without the call permissions the service cannot stay in the foreground.
            stopSelf()
        }
        // If the system kills the service, it is not restarted, and the call notification stays
        // gone.
        return START_NOT_STICKY
    }

    companion object {
        private const val CHANNEL = "fennotro_calls"
        private const val NOTIFICATION_ID = 4201
        private const val EXTRA_NAME = "name"
        private const val EXTRA_VIDEO = "video"

        fun start(context: Context, peerName: String, video: Boolean) {
            val intent = Intent(context, CallService::class.java).putExtra(EXTRA_NAME, peerName).putExtra(EXTRA_VIDEO, video)
            // Failures such as a start refused while the app is in the background are swallowed.
            // The call then carries on with no foreground notification.
            try { ContextCompat.startForegroundService(context, intent) } catch (_: Exception) {}
        }

        fun stop(context: Context) {
            // Calling this when the service is not running has no effect.
            context.stopService(Intent(context, CallService::class.java))
        }
    }
}
