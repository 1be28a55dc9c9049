package com.fennotro.app.data.api

/**
 * Describes one group member by id, display name, nullable avatar, role and optional join time.
 */
data class GroupMember(val user_id: Int, val display_name: String, val avatar_url: String?, val role: String, val joined_at: String? = null)
