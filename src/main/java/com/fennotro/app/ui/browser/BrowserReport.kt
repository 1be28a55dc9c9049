/*
 * Sends a link report to the API, then tells the user by toast whether it went through.
 */
package com.fennotro.app.ui.browser

import android.widget.Toast
import com.fennotro.app.data.api.ApiClient
import com.fennotro.app.data.api.LinkReportRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 📢 Denúncia de links suspeitos
 */
suspend fun reportLink(url: String, reason: String, activity: BrowserActivity) {
    // Any exception counts as failure, and the response is ignored.
    val ok = try {
        ApiClient.api.reportLink(LinkReportRequest(url, reason))
        true
    } catch (e: Exception) { false }

    // Switches to the main thread because the toast must be shown there.
    withContext(Dispatchers.Main) {
        val msg = if (ok) "Denúncia enviada. Obrigado por ajudar a manter o Fennotro seguro!"
        else "Sem conexão. Tente denunciar de novo."
        Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()
    }
}
