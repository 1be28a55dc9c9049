/*
 * Carries a cover result: a success flag, an optional cover_url and optional error text.
 */
package com.fennotro.app.data.api

data class CoverResponse(val ok: Boolean = false, val cover_url: String? = null, val error: String? = null)
