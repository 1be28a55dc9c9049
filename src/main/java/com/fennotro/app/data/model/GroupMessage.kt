/*
 * Immutable data class holding one message posted in a group, with its sender and optional reply
 * target.
 */
package com.fennotro.app.data.model

/**
 * content and image_url are nullable, so either can be absent; is_deleted_for_all and is_read
 * default to 0.
 */
data class GroupMessage(
    val id: Long,
    val group_id: Int,
    val user_id: Int,
    val user_name: String?,
    val avatar_url: String?,
    val content: String?,
    val image_url: String?,
    val reply_to: Long? = null,
    val is_deleted_for_all: Int = 0,
    val edited_at: String? = null,
    val created_at: String,
    val is_read: Int = 0
)
