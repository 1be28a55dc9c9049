package com.fennotro.app.data.model

/**
 * Sender and recipient are Int ids while the message id is Long; isPending defaults false, so only
 * locally queued messages set it.
 */
data class Message(
    val id: Long,
    val from: Int,
    val fromName: String?,
    val fromAvatar: String?,
    val to: Int,
    val content: String?,
    val imageUrl: String?,
    val createdAt: String,
    val isRead: Int? = null,
    val isDeletedForAll: Boolean? = null,
    val editedAt: String? = null,
    // Yanıtlanan mesaj (reply_to); alan yoksa null kalır.
    val replyTo: Long? = null,
    // true ise mesaj henüz sunucuya gitmedi demektir (yerel pending).
    val isPending: Boolean = false,
    // E2E metadata.
    val e2e: Boolean? = null,
    val frankKey: String? = null,
    val mediaHash: String? = null
)
