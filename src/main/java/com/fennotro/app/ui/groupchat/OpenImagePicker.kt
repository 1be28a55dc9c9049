package com.fennotro.app.ui.groupchat

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

internal class OpenImagePicker(
    private val launcher: ManagedActivityResultLauncher<String, Uri?>,
) : () -> Unit {
    /**
     * The picker is limited to image MIME types.
     */
    override fun invoke() = launcher.launch("image/*")
}
