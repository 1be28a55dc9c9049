/*
 * Immutable data class holding one group's fields; generated equals, hashCode and copy cover every
 * constructor property.
 */
package com.fennotro.app.data.model

/**
 * Callers must pass id, name, description, avatar_url and member_count; all other fields default
 * to null.
 */
data class Group(
    val id: Int,
    val name: String,
    val description: String?,
    val avatar_url: String?,
    val cover_url: String? = null,
    val member_count: Int,
    val unread: Int? = null,
    val owner_id: Int? = null,
    val post_permission: String? = null,
    val rules: String? = null,
    val invite_code: String? = null,
    val is_public: Int? = null,
    val is_member: Int? = null,
    val my_role: String? = null
)
