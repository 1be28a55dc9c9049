/*
 * Holds a document upload result: a success flag plus an optional url and name.
 */
package com.fennotro.app.data.api

data class DocumentUploadResponse(val ok: Boolean = false, val url: String? = null, val name: String? = null)
