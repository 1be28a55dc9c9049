/*
 * Bundles story media as an optional Uri, optional Bitmap and MIME type.
 */
package com.fennotro.app.ui.stories

import android.graphics.Bitmap
import android.net.Uri

/**
 * Either source may be null, but mimeType is always required.
 */
internal data class PendingStoryMedia(
    val uri: Uri?,
    val bitmap: Bitmap?,
    val mimeType: String,
)
