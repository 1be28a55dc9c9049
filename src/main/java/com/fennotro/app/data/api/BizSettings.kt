/*
 * Bundles greeting and away texts, each with an on flag, plus hours and tz_offset, which defaults
 * to -180.
 */
package com.fennotro.app.data.api

data class BizSettings(
    val greeting_on: Boolean = false,
    val greeting: String = "",
    val away_on: Boolean = false,
    val away: String = "",
    val hours: BizHours? = BizHours(),
    val tz_offset: Int = -180
)
