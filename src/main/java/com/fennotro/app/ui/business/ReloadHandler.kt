/*
 * Callable that starts reload in a new coroutine on the given scope, passing the profile, billing
 * catalog and failure states.
 */
package com.fennotro.app.ui.business

import androidx.compose.runtime.MutableState
import com.fennotro.app.data.api.BillingCatalog
import com.fennotro.app.data.api.BusinessMe
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Dispara o reload em segundo plano.
internal class ReloadHandler(
    private val scope: CoroutineScope,
    private val me: MutableState<BusinessMe?>,
    private val catalog: MutableState<BillingCatalog?>,
    private val failed: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Returns at once without waiting, so repeated calls each launch a separate reload.
     */
    override fun invoke() { scope.launch { reload(me, catalog, failed) } }
}
