package com.fennotro.app.data.api

/** One day of the business stats: messages received and sent. */
data class BizDay(val day: String, val received: Int = 0, val sent: Int = 0)
