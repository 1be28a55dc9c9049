package com.fennotro.app.ui.groups

import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Photo menu items: camera capture and gallery picking.
 */
internal class PhotoMenuContent(
    private val cameraLauncher: ManagedActivityResultLauncher<Void?, Bitmap?>,
    private val showPhotoMenu: MutableState<Boolean>,
    private val galleryLauncher: ManagedActivityResultLauncher<String, Uri?>,
) : @Composable ColumnScope.() -> Unit {
    override fun invoke(columnScope: ColumnScope) {
        // Each item closes the menu before launching, so the menu is not left open behind the
        // picker. The camera launcher takes null input and returns a Bitmap, not a Uri.
        DropdownMenuItem(
            text = { ComposableSingletons.GroupCreateScreenKt.lambda3.invoke() },
            onClick = {
                setShowPhotoMenu(showPhotoMenu, false)
                cameraLauncher.launch(null)
            },
            leadingIcon = { ComposableSingletons.GroupCreateScreenKt.lambda4.invoke() },
        )
        DropdownMenuItem(
            text = { ComposableSingletons.GroupCreateScreenKt.lambda5.invoke() },
            onClick = {
                setShowPhotoMenu(showPhotoMenu, false)
                galleryLauncher.launch("image/*")
            },
            leadingIcon = { ComposableSingletons.GroupCreateScreenKt.lambda6.invoke() },
        )
    }
}
