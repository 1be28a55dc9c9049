package com.fennotro.app.data.model

/**
 * The signed-in user as GET api/me returns it; snake_case names are the wire names.
 */
data class User(
    val id: Int,
    val display_name: String,
    val username: String? = null,
    val avatar_url: String? = null,
    val cover_url: String? = null,
    val bio: String? = null
)
