/*
 * Writes each new text value straight into the shared query state, with no trimming or filtering.
 */
package com.fennotro.app.ui.share

import androidx.compose.runtime.MutableState

internal class ShareScreenQueryChange(
    private val queryState: MutableState<String>,
) : Function1<String, Unit> {
    override fun invoke(value: String) {
        queryState.value = value
    }
}
