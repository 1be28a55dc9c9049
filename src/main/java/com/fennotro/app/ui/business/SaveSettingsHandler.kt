/*
 * Callable that sends new settings to the API in a coroutine on the given scope. When the response
 * has ok set to true, it merges the returned settings and open_now into the shared profile and
 * shows a confirmation snackbar. Otherwise it shows an error snackbar.
 */
package com.fennotro.app.ui.business

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.fennotro.app.data.api.ApiClient
import com.fennotro.app.data.api.BizSettings
import com.fennotro.app.data.api.BusinessMe
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Salva os ajustes e aplica a resposta localmente (ou avisa que falhou).
internal class SaveSettingsHandler(
    private val scope: CoroutineScope,
    private val me: MutableState<BusinessMe?>,
    private val snackbar: SnackbarHostState,
) : (BizSettings) -> Unit {
    override fun invoke(newSettings: BizSettings) {
        scope.launch {
            // Any thrown exception becomes null here, so a failed request takes the same error
            // branch as an ok that is false.
            val saveResult = try {
                ApiClient.api.saveBusinessSettings(newSettings)
            } catch (_: Exception) {
                null
            }
            if (saveResult?.ok == true) {
                // Layer the saved settings + open_now over the current profile.
                me.value = me.value?.copy(settings = saveResult.settings, open_now = saveResult.open_now)
                scope.toast(snackbar, "Respostas autom\u00e1ticas salvas")
            } else {
                scope.toast(snackbar, "N\u00e3o foi poss\u00edvel salvar. Verifique sua internet.")
            }
        }
    }
}
