/*
 * Holds an ok flag plus a pending call's sdp, call type and id, each nullable.
 */
package com.fennotro.app.data.api

data class PendingCallResponse(
    val ok: Boolean = false,
    val sdp: String? = null,
    val callType: String? = null,
    val callId: String? = null
)
