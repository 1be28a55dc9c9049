package com.fennotro.app.data.model

/** One entry of the call log (GET api/profile/calls), as CallLogRequest records it. */
data class CallRecord(
    val id: Int,
    val peer_id: Int,
    val peer_name: String? = null,
    val peer_avatar: String? = null,
    val type: String,
    val status: String,
    val duration: Int = 0,
    val created_at: String? = null
)
