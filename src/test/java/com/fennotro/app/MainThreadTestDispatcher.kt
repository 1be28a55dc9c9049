@file:Suppress("INVISIBLE_REFERENCE")

package com.fennotro.app

import android.os.Looper
import androidx.compose.runtime.snapshots.Snapshot
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.Runnable
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestCoroutineScheduler
import kotlinx.coroutines.test.TestDispatcher

/**
 * The effect dispatcher of the tests' compose rules. On the main thread it runs work at once, as the
 * rule's own unconfined dispatcher does; work resumed on another thread (an HTTP reply, a socket event)
 * waits for the test clock's next step (waitUntil, waitForIdle's frames, advanceTimeBy) and runs there,
 * on the main thread, as under the app's main dispatcher, instead of composing on that other thread.
 * A state written outside composition is applied at that step too, as the app's main looper would, so
 * snapshotFlow and the recomposer hear of it while a test waits on the server. The rules only take a
 * TestDispatcher, whose constructor is internal.
 */
class MainThreadTestDispatcher : TestDispatcher() {
    /**
     * Runs every off-main-thread dispatch. The rules advance its scheduler, which `scheduler`
     * below returns, so that work runs on the main thread during waitUntil, waitForIdle or
     * advanceTimeBy.
     */
    private val clockQueue = StandardTestDispatcher(TestCoroutineScheduler())
    private val applyPending = AtomicBoolean()

    init {
        Snapshot.registerGlobalWriteObserver {
            // Queues at most one apply per burst of writes. The flag is cleared before the apply,
            // so a write made during the apply queues a new one.
            if (applyPending.compareAndSet(false, true)) {
                clockQueue.dispatch(EmptyCoroutineContext, Runnable { applyPending.set(false); Snapshot.sendApplyNotifications() })
            }
        }
    }

    override val scheduler get() = clockQueue.scheduler

    /**
     * On the main looper a block runs in place. Only work resumed on other threads goes through
     * clockQueue.
     */
    override fun isDispatchNeeded(context: CoroutineContext) = Looper.myLooper() != Looper.getMainLooper()

    override fun dispatch(context: CoroutineContext, block: Runnable) = clockQueue.dispatch(context, block)
}
