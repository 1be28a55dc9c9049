/*
 * Carries a report against a user, naming one message, a reason and the related message items,
 * with the description defaulting to empty.
 */
package com.fennotro.app.data.api

data class E2EReportRequest(
    val reported_id: Int,
    val message_id: Long,
    val reason: String,
    val description: String = "",
    val messages: List<E2EReportItem>
)
