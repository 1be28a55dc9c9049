/*
 * Immutable profile value for one peer, compared by its field values.
 */
package com.fennotro.app.data.model

/**
 * Only id, display_name and avatar_url have no defaults and must be passed; the other Int fields
 * default to 0.
 */
data class PeerInfo(
    val id: Int,
    val display_name: String,
    val username: String? = null,
    val avatar_url: String?,
    val cover_url: String? = null,
    val bio: String? = null,
    val is_verified: Int = 0,
    val verified_type: String? = null,
    val account_type: String? = null,
    val is_online: Int = 0,
    val last_seen: String? = null,
    val has_story: Int = 0
)
