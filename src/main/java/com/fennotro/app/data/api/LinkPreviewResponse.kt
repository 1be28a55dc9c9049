/*
 * Link preview data: optional title, description, image and domain, plus a suspicious flag and
 * optional error text.
 */
package com.fennotro.app.data.api

data class LinkPreviewResponse(
    val ok: Boolean = false,
    val title: String? = null,
    val description: String? = null,
    val image: String? = null,
    val domain: String? = null,
    val suspicious: Boolean = false,
    val error: String? = null,
)
