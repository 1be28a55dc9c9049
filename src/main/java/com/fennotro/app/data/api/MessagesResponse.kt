/*
 * Wraps a nullable list of Message, so callers must handle both null and an empty list.
 */
package com.fennotro.app.data.api

import com.fennotro.app.data.model.Message

data class MessagesResponse(val messages: List<Message>?)
