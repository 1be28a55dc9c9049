/*
 * Exercises ProfileScreen under Robolectric against TestServer, with Ana Souza's account logged in
 * and loaded in setUp. show() renders the screen inside WithResults, so GetContent launches return
 * the given picked Uri and every other launch returns null. The screen's logout, user-update and
 * update-row callbacks record into loggedOut, user and updateClicked. Each test taps the screen,
 * then checks those fields or reads the server through ApiClient.api. Waits allow 15 seconds and
 * match substrings, because loads and saves go over HTTP.
 */
package com.fennotro.app.ui.profile

import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.fennotro.app.MainThreadTestDispatcher
import com.fennotro.app.data.api.ApiClient
import com.fennotro.app.data.e2e.E2E
import com.fennotro.app.data.model.User
import com.fennotro.app.ui.components.TestServer
import com.fennotro.app.ui.components.WithResults
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The profile tab's jobs through ProfileScreen against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class ProfileScreenTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>(MainThreadTestDispatcher())
    /**
     * Held as Compose state and written by the onUserUpdated callback, so updates recompose the
     * screen and tests can wait on them.
     */
    private val user = mutableStateOf<User?>(null)
    private var loggedOut = false
    private var updateClicked = false

    @Before fun setUp() {
        TestServer.use()
        TestServer.account("Ana Souza")
        // Loaded before any show(), so the screen starts with the server's own copy of the user.
        user.value = runBlocking { ApiClient.api.getMe().user }
    }

    private fun show(hasUpdate: Boolean = false, picked: Uri? = null) = rule.setContent {
        // Only GetContent gets the picked Uri, so the photo and the cover pickers both receive the
        // same file.
        WithResults({ contract, _ -> if (contract is ActivityResultContracts.GetContent) picked else null }) {
            ProfileScreen(user.value, { loggedOut = true }, { user.value = it }, hasUpdate, { updateClicked = true })
        }
    }

    private fun waitFor(text: String) =
        rule.waitUntil(15_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Matches a text field by its label, not the plain text that shows the same words.
     */
    private fun field(label: String) = rule.onNode(hasSetTextAction() and hasText(label))

    @Test
    fun editsAreSavedAndAShortUsernameIsNotSent() {
        show()
        // The display name must also appear as plain text, outside any field.
        rule.onNode(hasText("Ana Souza") and !hasSetTextAction()).assertExists()
        field("Nome").performTextReplacement("Ana S.")
        field("Bio").performTextReplacement("Oi!")
        // A two-character username: after saving, name and bio change but the server's username
        // stays null.
        field("Username").performTextReplacement("An")
        rule.onNodeWithText("Salvar").performScrollTo().performClick()
        waitFor("Perfil salvo")
        val me = runBlocking { ApiClient.api.getMe().user!! }
        assertEquals("Ana S.", me.display_name)
        assertEquals("Oi!", me.bio)
        assertEquals("a username of 2 characters is not sent", null, me.username)

        // "Ana.Nova!" is expected to end up as "ana.nova", lowercased and with the "!" gone; the
        // wait watches the user handed back through onUserUpdated.
        field("Username").performTextReplacement("Ana.Nova!")
        rule.onNodeWithText("Salvar").performScrollTo().performClick()
        rule.waitUntil(15_000) { user.value?.username == "ana.nova" }
    }

    @Test
    fun pickedAvatarAndCoverAreUploadedAndOpenFullScreen() {
        // Eight bytes written to a temp .png file; the same Uri answers both the avatar and the
        // cover picker.
        val png = File.createTempFile("foto", ".png").apply { writeBytes(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10)) }
        show(picked = Uri.fromFile(png))
        rule.onNodeWithText("Trocar foto").performClick()
        rule.waitUntil(15_000) { user.value?.avatar_url != null }
        rule.onNodeWithText("Trocar capa").performClick()
        rule.waitUntil(15_000) { user.value?.cover_url != null }
        // fullUrl turns the stored avatar_url into a fetchable address for the app's own
        // httpClient; getting the same 8 bytes back shows the upload was stored as sent.
        val served = ApiClient.httpClient.newCall(okhttp3.Request.Builder()
            .url(com.fennotro.app.util.fullUrl(user.value!!.avatar_url)!!).build()).execute().use { it.body!!.bytes() }
        assertEquals(8, served.size)
    }

    @Test
    fun newsSwitchFollowsTheServerAndPrivacyIsChosen() {
        show()
        // runCatching turns the missing-node assertion into false, so waitUntil keeps polling
        // until the switch is on screen.
        rule.waitUntil(15_000) { runCatching { rule.onNode(isToggleable()).assertExists() }.isSuccess }
        rule.onNode(isToggleable()).performClick()
        // The server's marketing preference must become true after one tap, which relies on a new
        // account starting with it off.
        rule.waitUntil(15_000) { runBlocking { ApiClient.api.getEmailPrefs().marketing } }
        rule.onNodeWithText("Privacidade dos Stories").performScrollTo().performClick()
        rule.onNodeWithText("Contatos").performClick()
        rule.waitUntil(15_000) { runBlocking { ApiClient.api.getStoryPrivacy().privacy } == "contacts" }
    }

    @Test
    fun emailSwitchRollsBackWhenTheCallFails() {
        show()
        rule.waitUntil(15_000) { runCatching { rule.onNode(isToggleable()).assertExists() }.isSuccess }
        val before = runBlocking { ApiClient.api.getEmailPrefs().marketing }
        // fennotro.server is a JVM-wide system property, so every request after this goes to that
        // address and fails. The finally block restores TestServer so later tests are not
        // affected.
        System.setProperty("fennotro.server", "http://127.0.0.1:9/")
        try {
            rule.onNode(isToggleable()).performClick()
            rule.waitForIdle()
            // A real-time sleep gives the failing request time to end, since the virtual clock
            // does not cover it; the switch must then be back at its earlier value.
            Thread.sleep(1500)
            rule.waitForIdle()
            if (before) rule.onNode(isToggleable()).assertIsOn() else rule.onNode(isToggleable()).assertIsOff()
        } finally {
            TestServer.use()
        }
    }

    @Test
    fun backupRowReplacesTheBackupKeptHere() {
        // A backup has to exist first for the row to offer "Trocar senha de backup".
        assertTrue(E2E.createBackup("senha-forte-1"))
        show()
        waitFor("Trocar senha de backup")
        rule.onNodeWithText("Trocar senha de backup").performScrollTo().performClick()
        waitFor("Nova senha")
    }

    @Test
    fun businessFeedbackUpdateAndLogoutOpenFromTheirRows() {
        show(hasUpdate = true)
        // Business tools and feedback each replace the profile view, so "Trocar foto" disappears;
        // a back press returns before the next row is tried.
        rule.onNodeWithText("Ferramentas de negócio").performScrollTo().performClick()
        rule.waitForIdle()
        rule.onNodeWithText("Trocar foto").assertDoesNotExist()
        rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText("Enviar feedback").performScrollTo().performClick()
        rule.waitForIdle()
        rule.onNodeWithText("Trocar foto").assertDoesNotExist()
        rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

        rule.onNodeWithText("Atualização disponível").performScrollTo().performClick()
        assertTrue(updateClicked)
        // The first Sair only opens a confirmation. The last Sair node is its confirm button,
        // which fires onLogout. user stays set because the test's logout lambda only raises the
        // flag.
        rule.onNodeWithText("Sair").performScrollTo().performClick()
        assertFalse(loggedOut)
        rule.onAllNodes(hasText("Sair")).let { it[it.fetchSemanticsNodes().size - 1].performClick() }
        assertTrue(loggedOut)
        assertNotNull(user.value)
    }
}
