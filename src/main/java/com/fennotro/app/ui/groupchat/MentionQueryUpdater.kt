/*
 * Writes each mention query, including null, into the shared state it was given.
 */
package com.fennotro.app.ui.groupchat

import androidx.compose.runtime.MutableState

internal class MentionQueryUpdater(
    private val mentionQuery: MutableState<String?>,
) : (String?) -> Unit {
    override fun invoke(query: String?) {
        mentionQuery.value = query
    }
}
