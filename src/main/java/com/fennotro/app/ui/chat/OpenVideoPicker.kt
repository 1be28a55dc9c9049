package com.fennotro.app.ui.chat

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

internal class OpenVideoPicker(
    private val videoPickerLauncher: ManagedActivityResultLauncher<String, Uri?>,
) : () -> Unit {
    /**
     * Opens the content picker restricted to any video MIME type.
     */
    override fun invoke() { videoPickerLauncher.launch("video/*") }
}
