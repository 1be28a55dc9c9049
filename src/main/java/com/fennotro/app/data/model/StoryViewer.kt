package com.fennotro.app.data.model

/** Who viewed one of my stories, and when. */
data class StoryViewer(
    val id: Int,
    val display_name: String,
    val avatar_url: String? = null,
    val viewed_at: String? = null
)
