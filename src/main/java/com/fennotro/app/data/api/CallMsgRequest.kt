/*
 * Has the same four required fields as CallLogRequest: to id, type, status and duration.
 */
package com.fennotro.app.data.api

data class CallMsgRequest(
    val to: Int,
    val type: String,
    val status: String,
    val duration: Int
)
