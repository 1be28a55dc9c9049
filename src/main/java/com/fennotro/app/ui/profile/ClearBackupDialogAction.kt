package com.fennotro.app.ui.profile

import androidx.compose.runtime.MutableState

import com.fennotro.app.ui.components.BackupMode

/** Para o diálogo criar/trocar senha: fecha esse diálogo. */
internal class ClearBackupDialogAction(private val backupDialog: MutableState<BackupMode?>) : () -> Unit {
            override fun invoke() {
                // Null means no backup dialog is shown; used for both create and replace modes.
                backupDialog.value = null
            }
        }
