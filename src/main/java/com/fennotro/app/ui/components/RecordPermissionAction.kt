/*
 * Requests the RECORD_AUDIO runtime permission, and the granted flag goes to the result callback
 * the launcher was registered with.
 */
package com.fennotro.app.ui.components

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher

internal class RecordPermissionAction(private val permissionLauncher: ManagedActivityResultLauncher<String, Boolean>) : Function0<Unit> {
    override fun invoke() {
        permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
    }
}
