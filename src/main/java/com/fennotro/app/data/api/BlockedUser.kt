/*
 * Describes one blocked account: id and display_name are required, while username and avatar_url
 * may be null.
 */
package com.fennotro.app.data.api

data class BlockedUser(
    val id: Int, val display_name: String, val username: String?, val avatar_url: String?
)
