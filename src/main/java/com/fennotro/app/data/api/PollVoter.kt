/*
 * Holds one poll vote: the voter's id, display name, optional avatar and chosen option.
 */
package com.fennotro.app.data.api

data class PollVoter(
    val user_id: Int, val display_name: String,
    val avatar_url: String?, val option: String
)
