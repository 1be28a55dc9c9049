/*
 * Wraps a conversation list that has no default and may be null, so callers must null-check it.
 */
package com.fennotro.app.data.api

import com.fennotro.app.data.model.Conversation

data class ConversationsResponse(val conversations: List<Conversation>?)
