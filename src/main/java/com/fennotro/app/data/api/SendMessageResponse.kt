/*
 * Response wrapper carrying a single Message, which may be null.
 */
package com.fennotro.app.data.api

import com.fennotro.app.data.model.Message

data class SendMessageResponse(
    val message: Message?
)
