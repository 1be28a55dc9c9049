/*
 * Text-change callback that writes each new string into the shared query state.
 */
package com.fennotro.app.ui.groups

import androidx.compose.runtime.MutableState

internal class QueryChangeHandler(private val query: MutableState<String>) : (String) -> Unit {
    override fun invoke(text: String) { query.value = text }
}
