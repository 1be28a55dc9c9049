/*
 * Defaults make an object built without arguments report ok as false with no user.
 */
package com.fennotro.app.data.api

data class OfficialStoriesResponse(
    val ok: Boolean = false,
    val user: OfficialStoryUser? = null
)
