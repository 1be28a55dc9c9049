/*
 * A story owner with nullable username, avatar and preview URLs, and story_count defaulting to
 * zero.
 */
package com.fennotro.app.data.api

data class OfficialStoryUser(
    val id: Int,
    val display_name: String,
    val username: String?,
    val avatar_url: String?,
    val preview_url: String?,
    val story_count: Int = 0
)
