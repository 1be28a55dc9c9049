package com.fennotro.app.data.model

/**
 * One row of GET api/conversations. Flags are Int (0/1), as the server sends them.
 */
data class Conversation(
    val userId: Int,
    val name: String,
    val avatar: String? = null,
    val unread: Int = 0,
    val lastMessage: String? = null,
    val lastImageUrl: String? = null,
    val lastAt: String? = null,
    val lastMsgType: String? = null,
    val lastSenderId: Int? = null,
    val lastIsRead: Int = 0,
    val hasStory: Int = 0,
    val isOnline: Int = 0,
    val isVerified: Int = 0,
    val verifiedType: String? = null,
    val tier: String? = null,
    val storyPreviewUrl: String? = null
)
