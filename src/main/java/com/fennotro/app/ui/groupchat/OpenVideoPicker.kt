package com.fennotro.app.ui.groupchat

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

internal class OpenVideoPicker(
    private val launcher: ManagedActivityResultLauncher<String, Uri?>,
) : () -> Unit {
    /**
     * The picker is limited to video MIME types.
     */
    override fun invoke() = launcher.launch("video/*")
}
