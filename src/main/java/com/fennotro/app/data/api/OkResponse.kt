/*
 * Pairs a required success flag with an optional error message that defaults to null.
 */
package com.fennotro.app.data.api

data class OkResponse(val ok: Boolean, val error: String? = null)
