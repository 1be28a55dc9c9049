/*
 * Closes the backup dialog, bumps a shared refresh counter and shows a long toast that differs for
 * restored chats versus a saved password.
 */
package com.fennotro.app.ui.profile

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.fennotro.app.ui.components.BackupMode

internal class BackupDoneCallback(private val context: Context, private val backupDialog: MutableState<BackupMode?>, private val backupRefresh: MutableIntState) : (Boolean) -> Unit {
        override fun invoke(restored: Boolean) {
            backupDialog.value = null
            // Incrementing the counter, rather than setting a fixed value, makes the state change
            // on every completion, even repeated ones.
            backupRefresh.intValue++
            Toast.makeText(
                context,
                if (restored) "Conversas restauradas! \uD83D\uDD13"
                else "Senha de backup salva \uD83D\uDD12",
                Toast.LENGTH_LONG
            ).show()
        }
    }
