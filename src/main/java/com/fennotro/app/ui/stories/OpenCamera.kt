/*
 * Callback that launches the camera launcher with a null input; its result type is a nullable
 * Bitmap.
 */
package com.fennotro.app.ui.stories

import android.graphics.Bitmap
import androidx.activity.compose.ManagedActivityResultLauncher

internal class OpenCamera(private val cameraLauncher: ManagedActivityResultLauncher<Void?, Bitmap?>) : () -> Unit {
    override fun invoke() { cameraLauncher.launch(null) }
}
