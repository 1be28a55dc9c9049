/*
 * Carries one call's to id, type, status and duration, all required with no defaults.
 */
package com.fennotro.app.data.api

data class CallLogRequest(
    val to: Int,
    val type: String,
    val status: String,
    val duration: Int
)
