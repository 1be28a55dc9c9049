/*
 * Holds the nullable URL returned for an uploaded image.
 */
package com.fennotro.app.data.api

data class ImageUploadResponse(
    val url: String?,
)
