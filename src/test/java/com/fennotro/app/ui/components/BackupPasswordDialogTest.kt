/*
 * Walks the backup-password dialog through create, replace and restore in one composition, and
 * checks which mode `backupPromptMode` picks. The dialog is shown only while the `mode` state is
 * non-null, and both callbacks set it back to null. `onDone` also appends its Boolean to `done`,
 * so that list records every finished step in order. Create and replace report false and restore
 * reports true. Clearing the local e2e preferences leaves the account with its backup only on the
 * server, and the prompt then offers restore.
 */
package com.fennotro.app.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.fennotro.app.MainApp
import com.fennotro.app.MainThreadTestDispatcher
import com.fennotro.app.data.e2e.E2E
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The backup-password dialog: create, replace, restore; and which mode the prompt offers. */
@RunWith(RobolectricTestRunner::class)
class BackupPasswordDialogTest {
    @get:Rule val compose = createComposeRule(MainThreadTestDispatcher())
    private val app get() = ApplicationProvider.getApplicationContext<MainApp>()

    @Before fun server() = TestServer.use()

    /**
     * Polls `check` until it returns true and fails after 10_000 ms. The dialog's results come
     * back asynchronously, so the test cannot assert on them right after a click.
     */
    private fun waitFor(check: () -> Boolean) = compose.waitUntil(10_000, check)

    /**
     * Fills the first text field with `password` and the second with `confirm`. The default copies
     * `password`, so a one-argument call types a matching pair. Passing null leaves the second
     * field alone, because restore mode has only one field.
     */
    private fun type(password: String, confirm: String? = password) {
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[0].performTextReplacement(password)
        if (confirm != null) fields[1].performTextReplacement(confirm)
    }

    @Test fun createsReplacesAndRestoresTheBackup() {
        TestServer.account("Ana Souza")
        E2E.ensurePublished()
        // Kept as Compose state so that assigning it from the test recomposes: a new value shows
        // the dialog in that mode, and null removes it.
        var mode by mutableStateOf<BackupMode?>(BackupMode.CREATE)
        val done = mutableListOf<Boolean>()
        compose.setContent { mode?.let { BackupPasswordDialog(it, onDone = { r -> done += r; mode = null }, onDismiss = { mode = null }) } }
        compose.onNodeWithText("Criar senha de backup").assertExists()
        type("abc", "abc")
        compose.onNodeWithText("Salvar").performClick()
        // "abc" has 3 characters, under the minimum of 6, so the dialog shows the error and `done`
        // stays empty.
        compose.onNodeWithText("A senha precisa ter pelo menos 6 caracteres.").assertExists()
        type("segredo1", "segredo2")
        compose.onNodeWithText("Salvar").performClick()
        compose.onNodeWithText("As senhas não conferem.").assertExists()
        // Typing the same value in both fields passes both the length check and the match check.
        type("segredo1")
        compose.onNodeWithText("Salvar").performClick()
        // Requires exactly one false result, so a save that completes twice would fail this check.
        waitFor { done == listOf(false) }
        assertTrue(E2E.hasBackupHere())

        mode = BackupMode.REPLACE
        compose.onNodeWithText("Trocar senha de backup").assertExists()
        type("novasenha")
        compose.onNodeWithText("Salvar").performClick()
        waitFor { done == listOf(false, false) }

        // Another device of the same account: its own keys, the backup only on the server.
        app.getSharedPreferences("fennotro_e2e", android.content.Context.MODE_PRIVATE).edit().clear().commit()
        // The local keys are gone but a backup exists on the server, so the prompt must choose
        // RESTORE.
        assertEquals(BackupMode.RESTORE, runBlocking { backupPromptMode() })
        mode = BackupMode.RESTORE
        // "segredo1" was replaced by "novasenha", so this attempt must show the error and leave
        // `done` unchanged.
        type("segredo1", null)
        compose.onNodeWithText("Restaurar").performClick()
        waitFor { compose.onAllNodes(hasText("Senha incorreta ou backup indisponível.")).fetchSemanticsNodes().isNotEmpty() }
        type("novasenha", null)
        compose.onNodeWithText("Restaurar").performClick()
        // Only the correct password completes, which adds a third entry, true, for restore.
        waitFor { done == listOf(false, false, true) }
        assertTrue(E2E.hasBackupHere())
    }

    @Test fun promptOffersReplaceHereAndNothingWithoutBackup() {
        TestServer.account("Bia Costa")
        app.getSharedPreferences("fennotro_e2e", android.content.Context.MODE_PRIVATE).edit().clear().commit()
        assertNull(runBlocking { backupPromptMode() })
        E2E.ensurePublished()
        assertTrue(E2E.createBackup("segredo1"))
        assertEquals(BackupMode.REPLACE, runBlocking { backupPromptMode() })
    }
}
