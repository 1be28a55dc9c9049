package com.fennotro.app.ui.business

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher

class CatalogEditorPickImage(
    private val picker: ManagedActivityResultLauncher<String, Uri?>,
) : () -> Unit {
    override fun invoke() {
        // MIME filter passed to the launcher; any image type may be picked.
        picker.launch("image/*")
    }
}
