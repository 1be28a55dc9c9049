/*
 * Wraps a list of call records; calls stays null, not empty, when absent.
 */
package com.fennotro.app.data.api

import com.fennotro.app.data.model.CallRecord

data class CallHistoryResponse(
    val calls: List<CallRecord>? = null
)
