/*
 * Checks the start-up helpers one at a time, mostly outside MainActivity: version comparison, the
 * update dialog state, deep-link and push routing to Screen values, and the logout sequence. The
 * compose rule runs effects through MainThreadTestDispatcher. signIn registers an account on the
 * shared server so that routes which look up users can resolve them.
 */
package com.fennotro.app

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.fennotro.app.data.api.ApiClient
import com.fennotro.app.data.model.User
import com.fennotro.stub.server.FennotroStubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the start jobs rest on: update check, deep links, push routing, logout. */
@RunWith(RobolectricTestRunner::class)
class StartRulesTest {
    @get:Rule val compose = createComposeRule(MainThreadTestDispatcher())
    private val app get() = ApplicationProvider.getApplicationContext<MainApp>()

    /**
     * Points ApiClient at the server, registers with a unique e-mail and stores the token. Returns
     * the new user's id.
     */
    private fun signIn(name: String): Int = runBlocking {
        System.setProperty("fennotro.server", FennotroStubServer.shared().baseUrl())
        val r = ApiClient.api.register(name, "", "p${System.nanoTime()}@exemplo.com", "segredo1", "true", "personal", "1990-01-01", "")
        app.sessionStore.saveToken(r.token!!)
        ApiClient.api.getMe().user!!.id
    }

    /**
     * Versions compare part by part as numbers, not as text. 1.100 is newer than 1.63 and 1.7 is
     * not. An extra trailing part (1.63.1) counts as newer, and equal versions are not newer.
     */
    @Test fun versionsCompareNumberByNumber() {
        assertTrue(isNewerVersion("1.64", "1.63"))
        assertTrue(isNewerVersion("1.100", "1.63"))
        assertTrue(isNewerVersion("1.63.1", "1.63"))
        assertFalse(isNewerVersion("1.63", "1.63"))
        assertFalse(isNewerVersion("1.7", "1.63"))
    }

    @Test fun updateOfferShowsDialog() {
        val version = mutableStateOf(""); val notes = mutableStateOf<String?>(null)
        val url = mutableStateOf(""); val show = mutableStateOf(false)
        // The handler is invoked directly with version, notes and URL, so it fills the four states
        // before any content is set.
        UpdateOfferHandler(version, notes, url, show)("1.70", "Chamadas mais estáveis", "/apk/fennotro.apk")
        compose.setContent { if (show.value) UpdateDialog(version, notes, url, show) }
        compose.onNodeWithText("Nova versão 1.70").assertExists()
        compose.onNodeWithText("Chamadas mais estáveis").assertExists()
        // Depois dismisses the dialog by setting show back to false.
        compose.onNodeWithText("Depois").performClick()
        assertFalse(show.value)
    }

    @Test fun sameVersionOnServerOffersNoUpdate() {
        signIn("Bia")
        var offered = false
        // The server reports the app's own version, so checkForUpdate never calls the offer
        // callback.
        runBlocking { checkForUpdate { _, _, _ -> offered = true } }
        assertFalse(offered)
    }

    @Test fun deepLinksOpenTheirScreens() {
        val me = signIn("Caio Lima")
        runBlocking {
            // Deep links accept a full URL or a bare path. A private chat for an unknown id such
            // as 999999, and the root path, both fall back to Screen.Main.
            assertEquals(Screen.GroupJoin("abc12"), deepLinkScreen("https://app.example/grupos/entrar/abc12"))
            // A chat deep link resolves the user's name from the server, so signIn must run first.
            assertEquals(Screen.Chat(me, "Caio Lima", null), deepLinkScreen("https://app.example/pv/$me"))
            assertEquals(Screen.Main, deepLinkScreen("/pv/999999"))
            assertEquals(Screen.Main, deepLinkScreen("/"))
        }
    }

    @Test fun pushesOpenGroupStoryOrChat() {
        val story = mutableStateOf<Triple<Int, String, String>?>(null)
        // Group and private pushes open their chats and leave story untouched.
        assertEquals(Screen.GroupChat(7, "Amigos", null), pushScreen(PushNav("/grupos/7", "Amigos", null, 3, 7, "group_message"), story))
        assertEquals(Screen.Chat(3, "Ana", "/a.png"), pushScreen(PushNav("/pv/3", "Ana", "/a.png", 3, 0, "message"), story))
        assertNull(story.value)
        // A story mention opens Main and instead sets story to the sender id, the name and an
        // empty string.
        assertEquals(Screen.Main, pushScreen(PushNav("/", "Ana", null, 3, 0, "story_mention"), story))
        assertEquals(Triple(3, "Ana", ""), story.value)
    }

    @Test fun logoutClearsSessionAndReturnsToLogin() {
        app.sessionStore.saveToken("t"); app.sessionStore.saveUser(User(1, "Ana"))
        val user = mutableStateOf<User?>(User(1, "Ana")); val screen = mutableStateOf<Screen>(Screen.Main)
        // After the sequence the screen is Login, the user state is null and the stored session is
        // gone.
        runBlocking { LogoutSequence(app.sessionStore, user, screen).run() }
        assertEquals(Screen.Login, screen.value)
        assertNull(user.value)
        assertFalse(app.sessionStore.isLoggedIn)
    }
}
