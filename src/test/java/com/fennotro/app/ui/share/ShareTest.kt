/*
 * Launches ShareActivity with ACTION_SEND intents and drives its recipient picker against
 * FennotroStubServer. account registers a new user and stores its token, so the account made last
 * is the one sending. actAs later switches the session to a recipient, letting the test read the
 * delivered message through ApiClient.api. An empty compose rule is used because the activity sets
 * its own content, and the launched scenario is kept so @After can close it.
 */
package com.fennotro.app.ui.share

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.fennotro.app.MainApp
import com.fennotro.app.MainThreadTestDispatcher
import com.fennotro.app.data.api.ApiClient
import com.fennotro.app.data.api.SendMessageRequest
import com.fennotro.app.data.model.User
import com.fennotro.stub.server.FennotroStubServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Sharing into Fennotro: ShareActivity from an ACTION_SEND intent against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class ShareTest {
    @get:Rule val compose = createEmptyComposeRule(MainThreadTestDispatcher())
    private val app get() = ApplicationProvider.getApplicationContext<MainApp>()

    @Before fun server() { System.setProperty("fennotro.server", FennotroStubServer.shared().start()) }

    /**
     * Clears the session, registers with an email made unique by nanoTime, then stores the new
     * token so the getMe call and every later api call act as this account.
     */
    private fun account(name: String): Pair<String, User> = runBlocking {
        app.sessionStore.clear()
        val token = ApiClient.api.register(name, "", "${name.lowercase()}${System.nanoTime()}@teste.example", "segredo1", "true", "personal", "2000-01-01").token!!
        app.sessionStore.saveToken(token)
        token to ApiClient.api.getMe().user!!
    }

    /**
     * Saves both token and user, switching the app to an account made earlier.
     */
    private fun actAs(a: Pair<String, User>) { app.sessionStore.saveToken(a.first); app.sessionStore.saveUser(a.second) }

    private var scenario: ActivityScenario<ShareActivity>? = null

    @After fun close() { scenario?.close() }

    private fun share(build: Intent.() -> Unit) =
        ActivityScenario.launch<ShareActivity>(Intent(app, ShareActivity::class.java).setAction(Intent.ACTION_SEND).apply(build))
            .also { scenario = it }

    private fun waitText(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Despite its name it only waits: waitUntil throws if the activity has not begun finishing
     * within 5 seconds.
     */
    private fun assertFinishing(scenario: ActivityScenario<ShareActivity>) = compose.waitUntil(5_000) {
        var finishing = false
        scenario.onActivity { finishing = it.isFinishing }
        finishing
    }

    @Test fun textGoesToARecentConversation() {
        val bia = account("Bia")
        val ana = account("Ana")
        // ana, registered last, writes to bia, so bia is listed under Recentes.
        runBlocking { ApiClient.api.sendPvMessage(bia.second.id, SendMessageRequest("oi")) }
        val scenario = share { type = "text/plain"; putExtra(Intent.EXTRA_TEXT, "olha este link") }
        waitText("Recentes")
        compose.onNodeWithText("Bia").performClick()
        waitText("Enviado para Bia")
        assertFinishing(scenario)
        actAs(bia)
        // Read as bia, the last message in her chat with ana must be the shared text.
        assertEquals("olha este link", runBlocking { ApiClient.api.getPvMessages(ana.second.id) }.messages!!.last().content)
    }

    @Test fun fileGoesToASearchedPerson() {
        // A nanoTime suffix lets a search by display name match only this Carla among the accounts
        // on the shared server.
        val carla = account("Carla${System.nanoTime() % 100000}")
        val ana = account("Ana")
        val file = File(app.cacheDir, "foto.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        share { type = "image/jpeg"; putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file)) }
        compose.onNodeWithText("Digite o nome ou @username de quem vai receber").assertExists()
        compose.onNode(hasSetTextAction()).performTextInput(carla.second.display_name)
        waitText("Outras pessoas")
        // The search field holds the same text, so it is excluded to click the result row.
        compose.onNode(hasText(carla.second.display_name) and !hasSetTextAction()).performClick()
        waitText("Enviado para")
        actAs(carla)
        // single() also checks that exactly one message was sent, and that it carries an image.
        assertNotNull(runBlocking { ApiClient.api.getPvMessages(ana.second.id) }.messages!!.single().imageUrl)
    }

    @Test fun closeWithoutSending() {
        account("Ana")
        val scenario = share { type = "text/plain"; putExtra(Intent.EXTRA_TEXT, "nada") }
        compose.onNodeWithContentDescription("Fechar").performClick()
        assertFinishing(scenario)
    }
}
