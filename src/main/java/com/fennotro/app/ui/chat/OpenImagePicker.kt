package com.fennotro.app.ui.chat

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

internal class OpenImagePicker(
    private val imagePickerLauncher: ManagedActivityResultLauncher<String, Uri?>,
) : () -> Unit {
    /**
     * Opens the content picker restricted to any image MIME type.
     */
    override fun invoke() { imagePickerLauncher.launch("image/*") }
}
