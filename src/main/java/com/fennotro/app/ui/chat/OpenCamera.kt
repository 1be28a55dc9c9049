/*
 * Starts the camera launcher with no input; the captured Bitmap, or null, comes back through the
 * launcher's result callback.
 */
package com.fennotro.app.ui.chat

import android.graphics.Bitmap
import androidx.activity.compose.ManagedActivityResultLauncher

internal class OpenCamera(
    private val cameraLauncher: ManagedActivityResultLauncher<Void?, Bitmap?>,
) : () -> Unit {
    override fun invoke() { cameraLauncher.launch(null) }
}
