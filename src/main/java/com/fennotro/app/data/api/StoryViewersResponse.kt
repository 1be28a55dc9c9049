package com.fennotro.app.data.api

import com.fennotro.app.data.model.StoryViewer

/**
 * Viewers list response for a story.
 */
data class StoryViewersResponse(
    val ok: Boolean = false,
    val viewers: List<StoryViewer>? = null
)
