/*
 * Clears the search by writing an empty string into the shared query state.
 */
package com.fennotro.app.ui.share

import androidx.compose.runtime.MutableState

internal class ShareScreenClearQuery(
    private val queryState: MutableState<String>,
) : Function0<Unit> {
    override fun invoke() {
        queryState.value = ""
    }
}
