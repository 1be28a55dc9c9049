/*
 * Holds a list of day numbers with start and end times as text, defaulting to 09:00 and 18:00.
 */
package com.fennotro.app.data.api

data class BizHours(
    val days: List<Int> = listOf(1, 2, 3, 4, 5),
    val start: String = "09:00",
    val end: String = "18:00"
)
