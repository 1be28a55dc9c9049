/*
 * Sends a story poll vote, then refetches that story's voters into the shared state. Every failure
 * is swallowed: a failed vote skips the refetch, and a failed refetch keeps the previous list.
 */
package com.fennotro.app.ui.stories

import androidx.compose.runtime.MutableState
import com.fennotro.app.data.api.ApiClient
import com.fennotro.app.data.api.PollVoteRequest
import com.fennotro.app.data.api.PollVoter

class PollVoteSubmitter(
    private val storyId: Int,
    private val option: String,
    private val pollVoters: MutableState<List<PollVoter>>
) {
    suspend fun submit() {
        try {
            ApiClient.api.submitPollVote(
                PollVoteRequest(entity_type = "story", entity_id = storyId.toLong(), option = option)
            )
        } catch (_: Exception) { return }

        try {
            // Recarrega a lista de votantes após o voto
            val res = ApiClient.api.getPollVotes(entityType = "story", entityId = storyId.toLong())
            // A null votes field is written as an empty list.
            writeVoters(pollVoters, res.votes ?: emptyList())
        } catch (_: Exception) {}
    }
}
