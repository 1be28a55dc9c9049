package com.fennotro.app.data.api

/** Feedback/suggestion/bug */
data class FeedbackRequest(
    val kind: String,
    val message: String,
    val app_version: String,
    val device: String
)
