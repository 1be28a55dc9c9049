/*
 * Sends the current broadcast text, trimmed, to the server in a coroutine and sets the sending
 * flag around the request. An HTTP error or any other caught failure shows a toast and leaves the
 * text as it is. An ok response clears the text, shows a toast with the queued count and then
 * calls onSent.
 */
package com.fennotro.app.ui.business

import androidx.compose.runtime.MutableState
import com.fennotro.app.data.api.ApiClient
import com.fennotro.app.data.api.BroadcastRequest
import com.fennotro.app.data.api.BroadcastResponse
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import retrofit2.HttpException

internal class BroadcastSend(
    private val scope: CoroutineScope,
    private val sending: MutableState<Boolean>,
    private val toast: (String) -> Unit,
    private val onSent: () -> Unit,
    private val text: MutableState<String>
) : Function0<Unit> {
  override fun invoke() {
    // Set before launching so the label switches at once; it is cleared after the request returns
    // or fails with a caught error.
    setBroadcastSending(sending, true)
    scope.launch {
      val r: BroadcastResponse? =
              try {
                ApiClient.api.sendBusinessBroadcast(BroadcastRequest(broadcastText(text).trim()))
              } catch (e: HttpException) {
                var msg = "Erro ao enviar"
                try {
                  // Uses the body's "error" field; absent, blank or unparsable keeps the default.
                  msg = JSONObject(e.response()?.errorBody()?.string() ?: "").optString("error").ifBlank { msg }
                } catch (t: Exception) {}
                toast(msg)
                null
              } catch (e: CancellationException) {
                throw e
              } catch (e: Exception) {
                toast("Sem conexão. Tente de novo.")
                null
              }
      setBroadcastSending(sending, false)
      // A response with ok set to false shows no toast and keeps the text.
      if (r != null && r.ok) {
        setBroadcastText(text, "")
        toast("Enviando para ${r.queued} pessoa(s) 📣")
        onSent()
      }
    }
  }
}
