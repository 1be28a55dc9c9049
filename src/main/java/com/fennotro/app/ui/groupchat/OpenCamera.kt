/*
 * Launches the given camera launcher with no input; its registered callback receives the Bitmap or
 * null.
 */
package com.fennotro.app.ui.groupchat

import android.graphics.Bitmap
import androidx.activity.compose.ManagedActivityResultLauncher

internal class OpenCamera(
    private val launcher: ManagedActivityResultLauncher<Void?, Bitmap?>,
) : () -> Unit {
    override fun invoke() = launcher.launch(null)
}
