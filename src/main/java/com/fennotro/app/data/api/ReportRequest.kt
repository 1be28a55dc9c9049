/*
 * Describes a report by kind, a Long reference id and a reason, with an optional description that
 * defaults to empty.
 */
package com.fennotro.app.data.api

data class ReportRequest(
    val kind: String, val ref_id: Long,
    val reason: String, val description: String = ""
)
