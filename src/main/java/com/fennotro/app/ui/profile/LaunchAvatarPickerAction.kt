package com.fennotro.app.ui.profile

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

internal class LaunchAvatarPickerAction(
    private val avatarPickerLauncher: ManagedActivityResultLauncher<String, Uri?>
) : () -> Unit {
    override fun invoke() {
        avatarPickerLauncher.launch("image/*")
    }
}
