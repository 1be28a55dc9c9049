/*
 * Pairs a story image URL with reply text in one value.
 */
package com.fennotro.app.ui.components

data class StoryReplyInfo(
    val storyImageUrl: String,
    val text: String,
)
