/*
 * Supplies the two entries of the photo-choice dropdown: camera capture and gallery pick. Each
 * entry first hides the menu through showPhotoMenu and then starts its activity-result launcher.
 * The menu is therefore closed before the camera or picker appears.
 */
package com.fennotro.app.ui.groups

import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ColumnScope.PhotoMenuContent(
    cameraLauncher: ManagedActivityResultLauncher<Void?, Bitmap?>,
    showPhotoMenu: MutableState<Boolean>,
    galleryLauncher: ManagedActivityResultLauncher<String, Uri?>,
) {
    run {
        // The camera launcher takes no input, so null is passed; its result type is a nullable
        // Bitmap rather than a Uri.
        DropdownMenuItem(
            text = { Text("Tirar foto") },
            onClick = {
                setShowPhotoMenu(showPhotoMenu, false)
                cameraLauncher.launch(null)
            },
            leadingIcon = { Icon(Icons.Default.CameraAlt, contentDescription = null) },
        )
        DropdownMenuItem(
            text = { Text("Escolher da galeria") },
            onClick = {
                setShowPhotoMenu(showPhotoMenu, false)
                galleryLauncher.launch("image/*")
            },
            leadingIcon = { Icon(Icons.Default.PhotoLibrary, contentDescription = null) },
        )
    }
}
