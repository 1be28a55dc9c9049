package com.fennotro.app

import android.app.Application
import androidx.work.Configuration
import com.fennotro.app.data.SessionStore
import com.fennotro.app.data.api.ApiClient
import com.fennotro.app.data.e2e.E2E
import com.fennotro.app.data.e2e.E2EMedia
import com.fennotro.app.data.ws.WebSocketManager
import com.fennotro.app.util.ErrorReporter
import com.fennotro.app.util.LinkPreviewStore
import java.util.concurrent.ConcurrentHashMap

class MainApp : Application(), Configuration.Provider {
    lateinit var sessionStore: SessionStore
        private set

    /** WorkManager starts on demand (FcmTokenWorker) with the default setup. */
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        // Created first because ApiClient, WebSocketManager and E2E are all given it.
        sessionStore = SessionStore(this)
        ErrorReporter.init(this)
        ApiClient.init(sessionStore)
        WebSocketManager.init(sessionStore)
        WebSocketManager.watchNetwork(this)
        E2EMedia.init(this)
        E2E.init(this, sessionStore)
        LinkPreviewStore.init(this)
    }

    companion object {
        /** Calls already ended here, so a late push or intent does not ring them again. */
        val endedCallIds: MutableSet<String> = ConcurrentHashMap.newKeySet()
        /** Remote cancels from push: caller id -> "callId|millis". */
        val cancelledCalls: MutableMap<Int, String> = ConcurrentHashMap()
        /**
         * Volatile, so a change made on one thread is seen on the others.
         */
        @Volatile private var callScreenActive = false
        fun isCallScreenActive(): Boolean = callScreenActive
        fun setCallScreenActive(active: Boolean) { callScreenActive = active }
    }
}
