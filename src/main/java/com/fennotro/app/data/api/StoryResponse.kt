package com.fennotro.app.data.api

import com.fennotro.app.data.model.Story

/**
 * Response carrying a single Story.
 */
data class StoryResponse(
    val ok: Boolean = false,
    val story: Story? = null
)
