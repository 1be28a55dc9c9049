package com.fennotro.app.data.model

/**
 * A story; E2E stories come back decrypted by E2EInterceptor with a local image_url.
 */
data class Story(
    val id: Int,
    val user_id: Int = 0,
    val image_url: String,
    val caption: String? = null,
    val created_at: String = "",
    val e2e: Boolean? = null,
    val frankKey: String? = null,
    val mediaHash: String? = null
)
