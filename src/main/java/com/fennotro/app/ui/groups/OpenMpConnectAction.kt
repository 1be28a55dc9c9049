/*
 * Click action that opens the MP connect URL through the shared helper, using the given scope,
 * message state and context.
 */
package com.fennotro.app.ui.groups

import android.content.Context
import androidx.compose.runtime.MutableState
import com.fennotro.app.data.api.ApiClient
import kotlinx.coroutines.CoroutineScope

internal class OpenMpConnectAction(
    private val scope: CoroutineScope,
    private val msg: MutableState<String?>,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        // The request is passed as a lambda, so startMpConnect runs only when the helper calls it.
        paidGroupSettingsDialogOpenUrl(scope, msg, context) { ApiClient.api.startMpConnect() }
    }
}
