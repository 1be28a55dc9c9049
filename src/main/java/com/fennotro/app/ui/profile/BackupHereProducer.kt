package com.fennotro.app.ui.profile

import androidx.compose.runtime.ProduceStateScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// The check runs on the IO dispatcher, off the main thread.
internal class BackupHereProducer(private val scope: ProduceStateScope<Boolean?>) {
    suspend operator fun invoke() {
        // The state stays at its initial value until the IO check returns; only the assignment
        // happens back on the caller's context.
        scope.value = withContext(Dispatchers.IO) { BackupHereCheck() }
    }
}
