/*
 * Wraps a poll's list of voters with a success flag; both have defaults, false and null.
 */
package com.fennotro.app.data.api

data class PollVotesResponse(val ok: Boolean = false,
    val votes: List<PollVoter>? = null)
