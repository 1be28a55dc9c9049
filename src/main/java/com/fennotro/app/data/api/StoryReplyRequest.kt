package com.fennotro.app.data.api

/**
 * Story reply body. [content] — message text; [storyImageUrl] is optional.
 */
data class StoryReplyRequest(
    val content: String,
    val storyImageUrl: String? = null
)
