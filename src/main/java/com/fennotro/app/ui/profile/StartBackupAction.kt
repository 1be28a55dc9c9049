/*
 * Picks a backup dialog mode in a coroutine and opens that dialog by writing the mode to shared
 * state.
 */
package com.fennotro.app.ui.profile

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.fennotro.app.ui.components.BackupMode
import com.fennotro.app.ui.components.backupPromptMode

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class StartBackupAction(private val backupScope: CoroutineScope, private val backupHere: State<Boolean?>, private val backupDialog: MutableState<BackupMode?>) : () -> Unit {
        override fun invoke() {
            backupScope.launch {
                // True selects REPLACE; false or null asks backupPromptMode, and a null result
                // from it falls back to CREATE.
                val mode = if (backupHere.value == true) BackupMode.REPLACE
                else backupPromptMode() ?: BackupMode.CREATE
                backupDialog.value = mode
            }
        }
    }
