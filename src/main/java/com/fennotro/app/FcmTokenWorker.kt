/*
 * Background job that fetches the Firebase push token and posts it to the server with the platform
 * "android". scheduleOnce queues it as unique work that needs a connected network. REPLACE means a
 * new schedule cancels a job still waiting, so only one runs. Any failure returns retry, and
 * WorkManager runs the job again after its backoff.
 */
package com.fennotro.app

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.fennotro.app.data.api.ApiClient
import com.fennotro.app.data.api.PushTokenRequest
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.tasks.await

/** Registers the current push token with the server, retried until it goes through. */
class FcmTokenWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result = try {
        // This suspends until the token task completes. A failed task throws and lands in the
        // retry branch.
        val token = FirebaseMessaging.getInstance().token.await()
        ApiClient.api.registerPushToken(PushTokenRequest(token, "android"))
        Result.success()
    } catch (_: Exception) {
        // A failed token fetch and a failed upload are handled the same way: both retry with no
        // attempt limit.
        Result.retry()
    }

    companion object {
        fun scheduleOnce(context: Context) {
            val request = OneTimeWorkRequestBuilder<FcmTokenWorker>()
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            WorkManager.getInstance(context)
                .enqueueUniqueWork("fcm_token", ExistingWorkPolicy.REPLACE, request)
        }
    }
}
