/*
 * Drives MainActivity under Robolectric against a shared stub server, registering accounts with
 * unique emails so repeated runs never clash. Each test first sets up accounts and data through
 * the API, then leaves the wanted user's token in the session store. It then launches the activity
 * plainly, with notification extras, or with a deep link, and waits for Portuguese texts. The
 * tests cover tab navigation, theme and language switching, notification and link routing,
 * restoring end-to-end keys, and a group member's profile and story. A final test covers the badge
 * refresh rule, run directly without UI. AnyThreadToast lets toasts raised off the main thread
 * still be recorded.
 */
package com.fennotro.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.Toast
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.compose.runtime.mutableStateOf
import com.fennotro.app.data.api.AddMemberRequest
import com.fennotro.app.data.api.ApiClient
import com.fennotro.app.data.api.BadgesResponse
import com.fennotro.app.data.api.CreateGroupRequest
import com.fennotro.app.data.api.SendMessageRequest
import com.fennotro.app.data.e2e.E2E
import com.fennotro.app.data.model.WsEvent
import com.fennotro.app.ui.main.badgeRefreshCollector
import com.fennotro.app.util.AppPreferences
import com.fennotro.stub.server.FennotroStubServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast

/** The main tabs, run from MainActivity signed in against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class MainTest {
    /**
     * The empty rule launches nothing: tests start MainActivity through ActivityScenario, and the
     * rule only queries and waits on its nodes.
     */
    @get:Rule val compose = createEmptyComposeRule(MainThreadTestDispatcher())
    private val app get() = ApplicationProvider.getApplicationContext<MainApp>()
    /**
     * This stays null until a test launches the activity; the badge test never does, so close
     * tolerates null.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before fun setUp() {
        // The app is pointed at the stub server through a system property, and the language is
        // fixed so the Portuguese texts below match.
        System.setProperty("fennotro.server", FennotroStubServer.shared().baseUrl())
        AppPreferences(app).language = "pt"
    }
    @After fun close() { scenario?.close() }

    /**
     * Registers a new account and leaves its token in the session store, so the last call decides
     * who is signed in; tests that need another user save that token again. The store is cleared
     * first, so registration happens signed out.
     */
    private fun account(name: String): Pair<String, Int> = runBlocking {
        app.sessionStore.clear()
        // nanoTime in the email keeps each registration unique, even for the same name on the
        // shared server.
        val token = ApiClient.api.register(name, "", "${name.lowercase()}${System.nanoTime()}@teste.example",
            "segredo1", "true", "personal", "1990-01-01").token!!
        app.sessionStore.saveToken(token)
        // Returns the token and the user id read back with that token.
        token to ApiClient.api.getMe().user!!.id
    }

    /**
     * Waits up to 20 s for any node containing the text, so "Messages" also matches a longer
     * English title.
     */
    private fun waitText(text: String) = compose.waitUntil(20_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun launchAs(token: String) {
        app.sessionStore.saveToken(token)
        // Launches with no extras; the saved token alone signs the activity in.
        scenario = ActivityScenario.launch(Intent(app, MainActivity::class.java))
    }

    @Test
    fun signedInOpensChatsThenEachTabAndGroupCreation() {
        launchAs(account("Ana").first)
        waitText("Mensagens para você")
        compose.onNodeWithText("Perfil").performClick()
        waitText("Trocar foto")
        compose.onNodeWithText("Seja VIP").performClick()
        waitText("Escolha seu plano")
        compose.onNodeWithText("Stories").performClick()
        waitText("Adicionar story")
        compose.onNodeWithText("Grupos").performClick()
        waitText("Pesquisar grupos")
        compose.onNodeWithContentDescription("Criar grupo").performClick()
        // The group search field disappearing shows that the create button moved away from the
        // groups list.
        compose.onNodeWithText("Pesquisar grupos").assertDoesNotExist()
    }

    @Test
    fun themeAndLanguageSwitchesApply() {
        launchAs(account("Ana").first)
        waitText("Mensagens para você")
        compose.onNodeWithContentDescription("Tema").performClick()
        compose.onNodeWithText("Tema: Escuro").performClick()
        // The preference is checked right after the tap, with no wait.
        assertEquals("dark", AppPreferences(app).theme)
        compose.onNodeWithContentDescription("Tema").performClick()
        compose.onNodeWithText("Idioma: English").performClick()
        // Switching to English re-renders the screen, and the English text is then found.
        waitText("Messages")
        assertEquals("en", AppPreferences(app).language)
    }

    @Test
    fun tappedNotificationOpensItsChat() {
        // Bia registers first only to provide her id; Ana registers last and is the one signed in.
        val (_, biaId) = account("Bia")
        val (ana, _) = account("Ana")
        app.sessionStore.saveToken(ana)
        // The extras match a tapped private-message notification for Bia's chat. The empty-chat
        // text and Bia's name confirm that chat opened.
        scenario = ActivityScenario.launch(Intent(app, MainActivity::class.java)
            .putExtra("push_url", "/pv/$biaId").putExtra("push_title", "Bia").putExtra("push_sender_id", biaId))
        waitText("Nenhuma mensagem")
        compose.onNodeWithText("Bia").assertExists()
    }

    @Test @Config(shadows = [AnyThreadToast::class])
    fun restoredKeysReadOlderMessagesInTheChatsList() {
        val (ana, anaId) = account("Ana")
        // Ana's keys are published and backed up under her password before Bia writes, so the
        // later restore brings back keys that can read Bia's message.
        E2E.ensurePublished()
        assertTrue(E2E.createBackup("segredo1"))
        account("Bia")
        runBlocking {
            // Bia's user is saved alongside her token before she sends to Ana.
            app.sessionStore.saveUser(ApiClient.api.getMe().user!!)
            ApiClient.api.sendPvMessage(anaId, SendMessageRequest("segredo antigo"))
        }
        // A new device of the same account: its own keys, the backup only on the server.
        app.getSharedPreferences("fennotro_e2e", Context.MODE_PRIVATE).edit().clear().commit()
        launchAs(ana)
        // Before the restore, the message shows only as a notice that it came from an earlier
        // device.
        waitText("Mensagem protegida de um aparelho anterior")
        compose.onNodeWithText("Perfil").performClick()
        waitText("Backup das conversas")
        compose.onNodeWithText("Backup das conversas").performScrollTo().performClick()
        waitText("Restaurar conversas")
        // The password field is found as an editable node with the text "Senha".
        compose.onNode(hasSetTextAction() and hasText("Senha")).performTextInput("segredo1")
        compose.onNodeWithText("Restaurar").performClick()
        // The restore dialog closing marks the end of the restore.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("Restaurar conversas")).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Mensagens").performClick()
        // After the restore, the old message reads in plain text.
        waitText("segredo antigo")
    }

    @Test
    fun groupMembersProfileOpensTheirStoryThenAChatWithThem() {
        val (bia, biaId) = account("Bia")
        // Bia gets a story through a raw multipart upload, authenticated by her token as the sid
        // cookie; the eight-byte body only has to be present.
        val png = MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("image", "s.png", ByteArray(8).toRequestBody("image/png".toMediaType())).build()
        OkHttpClient().newCall(Request.Builder().url(ApiClient.serverUrl("https://app.example/api/stories/upload")).header("Cookie", "sid=$bia").post(png).build()).execute().close()
        val (ana, _) = account("Ana")
        // Ana, signed in last, creates the group and adds Bia.
        val gid = runBlocking { ApiClient.api.createGroup(CreateGroupRequest("Perfis")).group!!.id.also { ApiClient.api.addGroupMember(it, AddMemberRequest(biaId)) } }
        // Switching tokens picks the sender: Bia posts to the group, then Ana is signed in again
        // for the launch.
        app.sessionStore.saveToken(bia)
        runBlocking { ApiClient.api.sendGroupMessage(gid, SendMessageRequest("oi do grupo")) }
        app.sessionStore.saveToken(ana)
        scenario = ActivityScenario.launch(Intent(app, MainActivity::class.java)
            .putExtra("push_url", "/grupos/$gid").putExtra("push_title", "Perfis").putExtra("push_group_id", gid))
        waitText("oi do grupo")
        // Tapping the first "Bia" node opens her profile sheet, which shows a "Mensagem" button.
        compose.onAllNodes(hasText("Bia"))[0].performClick()
        waitText("Mensagem")
        // The clickable node with text "B" opens Bia's story, and "Responder…" confirms the viewer
        // is showing.
        compose.onNode(hasClickAction() and hasText("B")).performClick()
        waitText("Responder…")
        // Moving past Bia's only story closes the viewer and returns to the group chat.
        compose.onNodeWithContentDescription("Próximo").performClick()
        waitText("oi do grupo")
        compose.onAllNodes(isRoot()).assertCountEquals(1) // the profile sheet, a window of its own, is gone
        compose.onAllNodes(hasText("Bia"))[0].performClick()
        waitText("Mensagem")
        // "Mensagem" opens a private chat with Bia, which is empty and must not show the group
        // message.
        compose.onNodeWithText("Mensagem").performScrollTo().performClick()
        waitText("Nenhuma mensagem")
        compose.onNodeWithText("oi do grupo").assertDoesNotExist()
    }

    @Test
    fun businessChatLinkOpensTheChatWithTheBusiness() {
        // A business account is registered with a business id, and its chat link is read while it
        // is signed in.
        val link = runBlocking {
            app.sessionStore.saveToken(ApiClient.api.register("Doceria Lua", "", "doceria${System.nanoTime()}@teste.example",
                "segredo1", "true", "business", "1990-01-01", "12345678000199").token!!)
            ApiClient.api.getBusinessMe().link!!
        }
        // Caio then becomes the signed-in user who follows the link.
        account("Caio")
        // An ACTION_VIEW intent with the link as data and MainActivity as target arrives as a
        // tapped link would.
        scenario = ActivityScenario.launch(Intent(Intent.ACTION_VIEW, Uri.parse(link), app, MainActivity::class.java))
        waitText("Nenhuma mensagem")
        compose.onNodeWithText("Doceria Lua").assertExists()
    }

    /** The tab badges (their counts are drawn without semantics, so the screen's refresh rule is run here). */
    @Test
    fun badgesRefreshOnceAfterABurstOfSocketEvents() = runBlocking {
        // Bia sends Ana one message, so Ana's chat badge should count one.
        val (bia, _) = account("Bia")
        val (ana, anaId) = account("Ana")
        app.sessionStore.saveToken(bia)
        ApiClient.api.sendPvMessage(anaId, SendMessageRequest("oi"))
        app.sessionStore.saveToken(ana)
        val job = mutableStateOf<Job?>(null)
        val badges = mutableStateOf<BadgesResponse?>(null)
        // The collector under test writes the running refresh job and the fetched badges into
        // these two states.
        val collector = badgeRefreshCollector(CoroutineScope(Dispatchers.IO), job, badges)
        // A typing event starts no refresh.
        collector.emit(WsEvent.Typing(1, "Bia"))
        assertNull(job.value)
        collector.emit(WsEvent.Read(1))
        // A read event starts a refresh job.
        val first = job.value!!
        collector.emit(WsEvent.Connected)
        // A further event cancels the pending job and starts a new one, so a burst ends in a
        // single refresh.
        assertTrue(first.isCancelled)
        Thread.sleep(600)
        // 600 ms after the last event nothing has been fetched yet, so the refresh waits at least
        // that long.
        assertNull(badges.value)
        job.value!!.join()
        // Once the last job completes, the badges show Bia's one chat.
        assertEquals(1, badges.value!!.chats)
    }
}

/**
 * Toasts made on a thread without a looper. Under compose-ui-test 1.7.6 an app coroutine resumes on
 * the worker thread that answered it (on a device, on the main thread), where Toast finds no looper;
 * ShadowToast records the toast all the same.
 */
@Implements(Toast::class)
class AnyThreadToast : ShadowToast() {
    /**
     * This replaces the body of Toast's constructor that takes a looper with nothing, so no looper
     * is looked up and a null one does no harm.
     */
    @Implementation @Suppress("FunctionName", "UNUSED_PARAMETER")
    protected fun __constructor__(context: Context, looper: Looper?) {}
}
