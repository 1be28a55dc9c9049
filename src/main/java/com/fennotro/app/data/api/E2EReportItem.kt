package com.fennotro.app.data.api

/**
 * Describes one report entry: id and text are required, fk is nullable, and h defaults to null.
 */
data class E2EReportItem(val id: Long, val text: String, val fk: String?, val h: String? = null)
