/*
 * Implements a no-argument callback that files a message report for the selected target with the
 * current reason, setting the sent flag only after the API call returns.
 */
package com.fennotro.app.ui.groupchat

import androidx.compose.runtime.MutableState
import com.fennotro.app.data.api.ApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// ── Report dialog ─────────────────────────────────────────────────────────────

internal class ReportSubmit(
    private val reportTargetId: MutableState<Long?>,
    private val scope: CoroutineScope,
    private val reportReason: MutableState<String>,
    private val reportSent: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        val targetId = reportTargetId.value ?: return
        scope.launch {
            try {
                ApiClient.api.report("message", targetId, reportReason.value)
            } catch (e: Exception) {
                return@launch
            }
            // Reached only when the report call did not throw, so a failed call leaves the flag
            // false.
            reportSent.value = true
        }
    }
}
