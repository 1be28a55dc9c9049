/*
 * Registers one view of the given story with the server and ignores any failure.
 */
package com.fennotro.app.ui.stories

import com.fennotro.app.data.api.ApiClient
import com.fennotro.app.data.model.Story

class StoryViewCounter(private val story: Story) {
    suspend fun count() {
        try { ApiClient.api.viewStory(story.id) } catch (_: Exception) {}
    }
}
