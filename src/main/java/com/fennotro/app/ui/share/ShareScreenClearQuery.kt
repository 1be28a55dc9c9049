package com.fennotro.app.ui.share

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Lambda

/**
 * Resets the search query to an empty string.
 */
internal class ShareScreenClearQuery(
    private val queryState: MutableState<String>,
) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        queryState.value = ""
    }
}
