/*
 * Holds a story list plus ok and isOwn flags, defaulting false/null.
 */
package com.fennotro.app.data.api

import com.fennotro.app.data.model.Story

data class StoriesResponse(
    val ok: Boolean = false,
    val stories: List<Story>? = null,
    val isOwn: Boolean = false
)
