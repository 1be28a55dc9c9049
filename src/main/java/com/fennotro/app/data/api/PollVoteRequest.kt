/*
 * Body for submitPollVote: the polled entity and the option chosen.
 */
package com.fennotro.app.data.api

data class PollVoteRequest(
    val entity_type: String,
    val entity_id: Long,
    val option: String,
)
