/*
 * Pairs the URL being reported with a non-null reason string.
 */
package com.fennotro.app.data.api

data class LinkReportRequest(
    val url: String,
    val reason: String
)
