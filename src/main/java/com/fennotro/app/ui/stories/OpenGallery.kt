package com.fennotro.app.ui.stories

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

/**
 * Asks the picker for any image MIME type; result arrives through the launcher.
 */
internal class OpenGallery(private val galleryLauncher: ManagedActivityResultLauncher<String, Uri?>) : () -> Unit {
    override fun invoke() { galleryLauncher.launch("image/*") }
}
