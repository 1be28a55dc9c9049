/*
 * Starts checkout orders through the API and exposes the result as Compose state for the VIP
 * screen. start wraps a CheckoutRequest in a deferred call and hands it to openUrl. openUrl runs
 * that call in the given scope, reports any failure in the snackbar, and then fills pending with
 * the order so the payment sheet can show it. busy blocks new calls until the current one and its
 * error notice are done.
 */
package com.fennotro.app.ui.vip

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.fennotro.app.data.api.ApiClient
import com.fennotro.app.data.api.CheckoutRequest
import com.fennotro.app.data.api.CheckoutResponse
import com.fennotro.app.util.InAppTab
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import retrofit2.HttpException

internal class CheckoutController(
    val context: Context,
    private val scope: CoroutineScope,
    val snackbar: SnackbarHostState,
) {
    var busy by mutableStateOf(false)
    // Pagamento pendente mostrado em sheet (Pix ou cartão).
    var pending by mutableStateOf<PendingPayment?>(null)
    var paidLabel by mutableStateOf<String?>(null)

    fun start(product: String, method: String, label: String, username: String? = null, groupId: Int? = null) =
        openUrl({ ApiClient.api.checkout(CheckoutRequest(product, method, username, groupId)) }, method, label)

    /** Runs one checkout call: a card order opens its payment page, and the order waits in [pending]. */
    fun openUrl(call: suspend () -> CheckoutResponse, method: String, label: String) {
        if (busy) return
        busy = true
        scope.launch {
            var res: CheckoutResponse? = null
            var errMsg: String? = null
            try {
                res = call()
            } catch (e: HttpException) {
                // The message comes from the "error" field of the JSON error body. A missing body,
                // a body that is not JSON, or a blank field all fall back to the generic text.
                errMsg = runCatching {
                    val body = e.response()?.errorBody()?.string().orEmpty()
                    JSONObject(body).optString("error").takeIf { it.isNotBlank() }
                }.getOrNull() ?: "Não foi possível iniciar o pagamento."
            } catch (_: Exception) {
                // Any failure other than an HTTP error response is reported as a connection
                // problem.
                errMsg = "Sem conexão. Tente de novo."
            }

            // O botão segue ocupado enquanto o aviso de erro está na tela.
            if (errMsg != null) {
                snackbar.showSnackbar(errMsg)
            }
            busy = false

            // If the response has no order_id, pending stays unchanged and no sheet opens.
            if (res?.order_id != null) {
                // A card order with a null url still becomes pending; only the page is skipped.
                if (method == "card" && res.url != null) InAppTab.open(context, res.url)
                pending = PendingPayment(res.order_id, method, res.qr_code, res.qr_base64, label)
            }
        }
    }

}
