/*
 * Prompts for the encrypted-chat backup password. backupPromptMode checks this device first and
 * the server second to choose a mode. BackupPasswordDialog checks the input, runs
 * E2E.restoreBackup or E2E.createBackup on the IO dispatcher, and calls onDone only when that
 * returns true. A busy flag locks the fields, the buttons and dismissal while the work runs.
 */
package com.fennotro.app.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fennotro.app.data.e2e.E2E
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** What the backup-password dialog does: set a first password, replace it, or restore chats with it. */
enum class BackupMode { CREATE, REPLACE, RESTORE }

/**
 * The mode to offer when the caller knows of no backup on this device: REPLACE if there is one
 * here after all, RESTORE if the server holds one, otherwise null (the caller picks CREATE).
 */
suspend fun backupPromptMode(): BackupMode? = withContext(Dispatchers.IO) {
    // An exception in either check gives null, the same result as finding no backup at all.
    runCatching {
        when {
            // Checked first, so a backup on this device wins over one on the server.
            E2E.hasBackupHere() -> BackupMode.REPLACE
            E2E.hasBackupOnServer() -> BackupMode.RESTORE
            else -> null
        }
    }.getOrNull()
}

/** Asks for the backup password and creates, replaces or restores the encrypted-chat backup; onDone(restored). */
@Composable
fun BackupPasswordDialog(mode: BackupMode, onDone: (restored: Boolean) -> Unit, onDismiss: () -> Unit) {
    var password by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // RESTORE drops the confirm field and the length rule, since the password must match the
    // backup that already exists.
    val restore = mode == BackupMode.RESTORE
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        title = { Text(when (mode) { BackupMode.CREATE -> "Criar senha de backup"; BackupMode.REPLACE -> "Trocar senha de backup"; BackupMode.RESTORE -> "Restaurar conversas" }) },
        text = {
            Column {
                Text(
                    if (restore) "Há um backup das suas chaves no servidor. Digite a senha dele para ler suas conversas antigas neste aparelho."
                    else "Suas chaves de criptografia ficam guardadas no servidor, cifradas com esta senha. Sem ela, ninguém lê suas conversas — nem nós.",
                    fontSize = 14.sp,
                )
                Spacer(Modifier.height(12.dp))
                // Editing either field clears the shown error.
                OutlinedTextField(password, { password = it; error = null }, label = { Text(if (mode == BackupMode.REPLACE) "Nova senha" else "Senha") },
                    singleLine = true, visualTransformation = PasswordVisualTransformation(), enabled = !busy)
                if (!restore) {
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(confirm, { confirm = it; error = null }, label = { Text("Confirmar senha") },
                        singleLine = true, visualTransformation = PasswordVisualTransformation(), enabled = !busy)
                }
                error?.let { Spacer(Modifier.height(8.dp)); Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp) }
            }
        },
        confirmButton = {
            TextButton(enabled = !busy, onClick = {
                when {
                    // The checks run in order. For example, "abc" fails on length before the two
                    // fields are compared. Restore only needs a non-empty password.
                    !restore && password.length < 6 -> error = "A senha precisa ter pelo menos 6 caracteres."
                    !restore && password != confirm -> error = "As senhas não conferem."
                    restore && password.isEmpty() -> error = "Digite a senha do backup."
                    else -> scope.launch {
                        busy = true
                        // An exception counts as false, so the user sees the error text instead of
                        // the failure escaping the coroutine.
                        val ok = withContext(Dispatchers.IO) { runCatching { if (restore) E2E.restoreBackup(password) else E2E.createBackup(password) }.getOrDefault(false) }
                        // Reset on both success and failure, so the fields come back for another
                        // try.
                        busy = false
                        // onDone gets true only after a restore, so the caller can tell whether
                        // old chats were restored.
                        if (ok) onDone(restore)
                        else error = if (restore) "Senha incorreta ou backup indisponível." else "Não foi possível salvar o backup. Tente de novo."
                    }
                }
            }) {
                if (busy) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                else Text(if (restore) "Restaurar" else "Salvar")
            }
        },
        dismissButton = { TextButton(enabled = !busy, onClick = onDismiss) { Text(if (restore) "Agora não" else "Cancelar") } },
    )
}
