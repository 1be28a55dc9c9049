/*
 * Handles a save click for a group's paid setting by setting the saving flag, then sending the
 * enabled flag and price to the API in a coroutine. HTTP errors and other failures are reported
 * through msg. On success it shows a confirmation and reloads the dialog's state. The saving flag
 * is cleared once the request settles, whether or not it failed.
 */
package com.fennotro.app.ui.groups

import androidx.compose.runtime.MutableState
import com.fennotro.app.data.api.ApiClient
import com.fennotro.app.data.api.GroupPaidInfo
import com.fennotro.app.data.api.GroupPaidSaved
import com.fennotro.app.data.api.GroupPaidUpdate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import retrofit2.HttpException

internal class SavePaidSettingsClick(private val scope: CoroutineScope, private val saving: MutableState<Boolean>, private val groupId: Int, private val p: Double, private val enabled: MutableState<Boolean>, private val msg: MutableState<String?>, private val info: MutableState<GroupPaidInfo?>, private val price: MutableState<String>) : () -> Unit {
    override fun invoke() {
        setSaving(saving, true)
        scope.launch {
            var r: GroupPaidSaved? = null
            try {
                r = ApiClient.api.setGroupPaid(groupId, GroupPaidUpdate(isEnabled(
                    enabled
                ), p))
            } catch (e: HttpException) {
                val body = try { e.response()?.errorBody()?.string() ?: "" } catch (_: Exception) { "" }
                // Unreadable or non-JSON error bodies fall back to the generic message
                val err = try { JSONObject(body).optString("error") } catch (_: Exception) { "Erro" }
                setMsg(msg, err)
            } catch (_: Exception) {
                setMsg(msg, "Sem conexão. Tente de novo.")
            }
            // This runs after either catch path as well, because neither one rethrows.
            setSaving(saving, false)
            // r stays null on any exception, so the success message and reload happen only when
            // the response reports ok.
            if (r != null && r.ok) {
                setMsg(msg, if (r.enabled) "Pronto! O grupo agora é pago 💰" else "Cobrança desligada. O grupo é gratuito.")
                paidGroupSettingsDialogLoad(groupId, info, price, enabled)
            }
        }
    }
}
