/*
 * Message send body; every field is nullable and defaults to null.
 */
package com.fennotro.app.data.api

data class SendMessageRequest(
    val content: String? = null,
    val imageUrl: String? = null,
    val replyTo: Long? = null,
    val mentions: List<Int>? = null
)
