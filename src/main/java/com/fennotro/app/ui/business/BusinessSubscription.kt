package com.fennotro.app.ui.business

import androidx.compose.runtime.MutableState
import com.fennotro.app.data.api.ApiClient
import com.fennotro.app.data.api.SubscribeRequest

/**
 * Sends a subscribe/unsubscribe request and updates the Compose state.
 *
 * Failed requests leave the subscription state unchanged; the busy flag is always cleared.
 */
internal suspend fun subscribeToBusiness(
    businessId: Int,
    subscribed: MutableState<Boolean>,
    busy: MutableState<Boolean>
) {
    // Any exception, including network failure, is turned into null so the state update below is
    // skipped.
    val response = try {
        // Requests the opposite of the current state; the server's reply decides the final value.
        ApiClient.api.subscribeBusiness(businessId, SubscribeRequest(!subscribed.value))
    } catch (_: Exception) {
        null
    }
    if (response?.ok == true) {
        subscribed.value = response.subscribed
    }
    // Cleared on success and failure alike so the control can be used again.
    busy.value = false
}
