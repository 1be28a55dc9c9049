/*
 * Pairs a success flag with an optional privacy string, with defaults of false and null.
 */
package com.fennotro.app.data.api

data class PrivacyResponse(val ok: Boolean = false,
    val privacy: String? = null)
