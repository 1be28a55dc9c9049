package com.fennotro.app.ui.profile

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher

internal class PickCoverAction(private val coverPickerLauncher: ManagedActivityResultLauncher<String, Uri?>) : () -> Unit {
        override fun invoke() {
            // Restricts the picker to image MIME types; the result goes to the launcher's
            // callback.
            coverPickerLauncher.launch("image/*")
        }
    }
