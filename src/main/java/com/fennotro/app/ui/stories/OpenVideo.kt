package com.fennotro.app.ui.stories

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

/**
 * Asks the picker for any video MIME type only.
 */
internal class OpenVideo(private val videoLauncher: ManagedActivityResultLauncher<String, Uri?>) : () -> Unit {
    override fun invoke() { videoLauncher.launch("video/*") }
}
