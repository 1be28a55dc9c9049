/*
 * Holds one attachment that is waiting to be sent, given either as a URI or as a bitmap.
 */
package com.fennotro.app.ui.components

import android.graphics.Bitmap
import android.net.Uri

data class PendingMedia(
    val uri: Uri? = null,
    val bitmap: Bitmap? = null,
    val type: String,
    val fileName: String = ""
)
