/*
 * Describes one search hit; username and avatar may be null, and is_verified is an Int defaulting
 * to 0.
 */
package com.fennotro.app.data.api

data class SearchUser(
    val id: Int, val display_name: String,
    val username: String?, val avatar_url: String?,
    val is_verified: Int = 0
)
