/*
 * A user record whose id and display name are required, while username and avatar URL may be null.
 */
package com.fennotro.app.data.api

data class LookupUser(
    val id: Int,
    val display_name: String,
    val username: String?,
    val avatar_url: String?
)
