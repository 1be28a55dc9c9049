/*
 * Writes each new query string into the shared state, replacing the value held before.
 */
package com.fennotro.app.ui.chat

import androidx.compose.runtime.MutableState

internal class QueryChangeHandler(
    private val query: MutableState<String>
) : Function1<String, Unit> {
    override fun invoke(newQuery: String) { query.value = newQuery }
}
