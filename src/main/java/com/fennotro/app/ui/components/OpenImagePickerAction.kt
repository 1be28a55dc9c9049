/*
 * Wraps an image-picker launcher as a no-argument callback that opens a picker limited to any
 * image MIME type.
 */
package com.fennotro.app.ui.components

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

internal class OpenImagePickerAction(
    private val imagePickerLauncher: ManagedActivityResultLauncher<String, Uri?>
) : () -> Unit {

    override fun invoke() {
        imagePickerLauncher.launch("image/*")
    }
}
