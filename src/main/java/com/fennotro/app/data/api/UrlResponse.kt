/*
 * Holds a success flag plus optional url or error; built with no arguments, it reads as failed
 * with both null.
 */
package com.fennotro.app.data.api

data class UrlResponse(val ok: Boolean = false, val url: String? = null, val error: String? = null)
