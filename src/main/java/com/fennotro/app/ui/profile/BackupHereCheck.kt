package com.fennotro.app.ui.profile

import com.fennotro.app.data.e2e.E2E

/** Whether E2E reports a backup on this device; any failure counts as no backup. */
internal object BackupHereCheck {
    /**
     * runCatching also catches CancellationException, so a cancelled check yields false instead of
     * cancelling.
     */
    suspend operator fun invoke(): Boolean = runCatching { E2E.hasBackupHere() }.getOrDefault(false)
}
