package com.fennotro.app.ui.chat

import com.fennotro.app.data.api.SearchUser
import com.fennotro.app.data.model.Conversation

/** A chat recipient: an existing conversation or a fresh user to DM. */
internal sealed class ShareTarget {
    /**
     * Wraps a conversation that already exists, so sharing posts into it directly.
     */
    data class Conv(val conv: Conversation) : ShareTarget()
    /**
     * Wraps a searched user with no conversation assumed yet.
     */
    data class User(val user: SearchUser) : ShareTarget()
}
