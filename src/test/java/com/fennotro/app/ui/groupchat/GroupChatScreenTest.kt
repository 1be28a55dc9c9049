/*
 * Exercises GroupChatScreen with two newly registered users per test. The app acts as one user
 * through GroupTestKit.actAs and the WebSocketManager socket, while the other posts, reads and
 * edits through GroupTestKit.call, going straight to the server's HTTP API. Each test builds a
 * group and seeds messages before calling open, then drives the screen through semantics nodes.
 * Results are confirmed both on screen with waitFor and gone, and in the server's JSON. tearDown
 * disconnects the shared socket so it does not outlive the test.
 */
package com.fennotro.app.ui.groupchat

import android.Manifest
import android.content.ClipboardManager
import android.content.Context
import android.media.MediaRecorder
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import com.fennotro.app.MainThreadTestDispatcher
import com.fennotro.app.data.api.ApiClient
import com.fennotro.app.data.api.GroupMember
import com.fennotro.app.data.ws.WebSocketManager
import com.fennotro.app.ui.groups.GroupTestKit
import com.fennotro.app.ui.groups.GroupTestKit.call
import com.fennotro.app.ui.groups.GroupTestKit.gone
import com.fennotro.app.ui.groups.GroupTestKit.group
import com.fennotro.app.ui.groups.GroupTestKit.register
import com.fennotro.app.ui.groups.GroupTestKit.send
import com.fennotro.app.ui.groups.GroupTestKit.waitFor
import com.fennotro.app.ui.groups.TestUser
import com.fennotro.app.util.resolveMentionIds
import com.fennotro.stub.server.FennotroStubServer
import java.io.File
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder

@RunWith(RobolectricTestRunner::class)
class GroupChatScreenTest {
    /**
     * The rule launches a ComponentActivity. Clipboard reads, cache files and picker results all
     * go through rule.activity.
     */
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>(MainThreadTestDispatcher())
    /**
     * Assigned in setUp before every test.
     */
    private lateinit var ana: TestUser
    private lateinit var bia: TestUser

    @Before
    fun setUp() {
        // Starts the server and sets the fennotro.server property; this must happen before the
        // register calls below.
        GroupTestKit.start()
        // The last six digits of nanoTime keep names unique across tests sharing one server; for
        // example, 123456789012 gives "789012" and the name "Lu789012".
        val n = System.nanoTime().toString().takeLast(6)
        ana = register("Lu$n")
        bia = register("Rafa$n")
    }

    @After
    fun tearDown() { WebSocketManager.disconnect() }

    /** The screen as [me], with the app's socket connected. */
    private fun open(me: TestUser, groupId: Int, onBack: () -> Unit = {}, onOpenInvite: (String) -> Unit = {}) {
        // Saves the session and calls getMe before the socket connects.
        GroupTestKit.actAs(me)
        WebSocketManager.connect()
        val server = FennotroStubServer.shared()
        // Waits until the server marks this user online, so live events sent later reach the app's
        // socket. It reads under the server's monitor, the same one the search test holds to stall
        // requests.
        rule.waitUntil(10_000) { synchronized(server) { server.chat.online(me.id) } }
        rule.setContent { GroupChatScreen(groupId, "Grupo", null, me.id, onBack, onOpenInvite) }
    }

    /**
     * Reads messages as [u]. The tests treat first() as the oldest message and last() as the
     * newest.
     */
    private fun messages(u: TestUser, gid: Int) = call(u, "GET", "api/grupos/$gid/mensagens")["messages"].asJsonArray.map { it.asJsonObject }
    /**
     * A missing clip turns into the string "null" through toString on a null value, rather than
     * throwing.
     */
    private fun clipboardText() = (rule.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip?.getItemAt(0)?.text.toString()
    /**
     * onNodeWithText fails when several nodes match, so only use this on text that appears once.
     */
    private fun longPress(text: String) = rule.onNodeWithText(text).performTouchInput { longClick() }

    @Test
    fun historyLiveMessagesTypingAndReadTicks() {
        val (gid, _) = group(ana, "Leitura", bia)
        send(ana, gid, "primeira")
        open(ana, gid)
        waitFor(rule, "primeira")
        // The day header for messages sent today.
        rule.onNodeWithText("Hoje").assertExists()
        // The exact text with a leading space is the single tick shown before the other member has
        // read the message.
        rule.onNodeWithText(" ✓").assertExists()

        val lastId = messages(bia, gid).last()["id"].asLong
        // Bia marks everything up to the newest id as read, which should turn Ana's tick into "
        // ✓✓".
        call(bia, "POST", "api/grupos/$gid/mark-read", """{"last_msg_id":$lastId}""")
        waitFor(rule, " ✓✓")

        send(bia, gid, "olá ao vivo")
        waitFor(rule, "olá ao vivo")
        // A raw socket authenticated as Bia with the same sid cookie that call uses; the http base
        // becomes ws.
        val socket: WebSocket = OkHttpClient().newWebSocket(
            Request.Builder().url(FennotroStubServer.shared().baseUrl().replace("http", "ws") + "ws/inbox").header("Cookie", "sid=${bia.token}").build(),
            object : WebSocketListener() {})
        // A typing event is sent on every poll until the indicator shows, so a missed event is
        // resent. Because && short-circuits, the indicator is checked only after send has queued
        // the frame.
        rule.waitUntil(10_000) { socket.send("""{"type":"typing","to":$gid,"is_group":true}""") && rule.onAllNodes(hasText("${bia.name} está digitando...")).fetchSemanticsNodes().isNotEmpty() }
        socket.close(1000, null)
    }

    @Test
    fun swipeToReplyAndSendWithMention() {
        val (gid, _) = group(ana, "Conversa", bia)
        send(bia, gid, "pergunta da Bia")
        open(ana, gid)
        waitFor(rule, "pergunta da Bia")
        // Drags from the bubble's left-centre 400 px to the right over 300 ms.
        rule.onNodeWithText("pergunta da Bia").performTouchInput { swipe(centerLeft, centerLeft + Offset(400f, 0f), 300) }
        // The quoted message shows above the composer.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("pergunta da Bia").fetchSemanticsNodes().size == 2 }
        rule.onNode(hasSetTextAction()).performTextInput("@${bia.name} resposta")
        rule.onNodeWithText("➤").performClick()
        waitFor(rule, "@${bia.name} resposta")
        val sent = messages(ana, gid).last()
        // reply_to must be the id of the oldest message, which is Bia's question in this new
        // group.
        assertEquals(messages(ana, gid).first()["id"].asLong, sent["reply_to"].asLong)

        // A local member list with its own names, separate from the registered users; only the ids
        // are shared.
        val members = listOf(GroupMember(ana.id, "Ana Souza", null, "owner"), GroupMember(bia.id, "Bia Lima", null, "member"))
        assertEquals(listOf(bia.id), resolveMentionIds("oi @bia e @ninguem", members))
        assertEquals(listOf(ana.id, bia.id), resolveMentionIds("@AnaSouza @Bia @bia", members))
    }

    @Test
    fun onlyAdminsPostWhenTheGroupSaysSo() {
        val (gid, _) = group(ana, "Avisos", bia)
        // Only the owner's PATCH restricts posting; Bia then opens the screen as a plain member.
        call(ana, "PATCH", "api/grupos/$gid", """{"post_permission":"admins"}""")
        open(bia, gid)
        waitFor(rule, "Só administradores podem enviar mensagens")
        // The member sees the notice instead of a send button.
        assertTrue(rule.onAllNodesWithText("➤").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun sendImageWithCaptionDocumentPollVoiceAndLink() {
        val (gid, _) = group(ana, "Mídia", bia)
        open(ana, gid)
        waitFor(rule, "Digite uma mensagem...")
        rule.onNodeWithText("+").performClick()
        rule.onNodeWithText("Imagem").performClick()
        // Answers the activity's most recently started for-result intent, so it must come after
        // the menu item has opened the picker.
        GroupTestKit.pickFile(rule.activity)
        rule.onNode(hasText("Adicione uma legenda...") and hasSetTextAction()).performTextInput("minha foto")
        rule.onNodeWithText("Enviar").performClick()
        waitFor(rule, "minha foto")

        rule.onNodeWithText("+").performClick()
        rule.onNodeWithText("Documento").performClick()
        GroupTestKit.pickFile(rule.activity, "nota.pdf", "%PDF-1.4".toByteArray())
        rule.onNodeWithText("Enviar").performClick()
        // The document is checked on the server, where its url contains "/doc/"; uploading it may
        // take up to 20 s.
        rule.waitUntil(20_000) { messages(ana, gid).any { it["image_url"]?.asString?.contains("/doc/") == true } }

        rule.onNodeWithText("+").performClick()
        rule.onNodeWithText("Enquete").performClick()
        rule.onNode(hasText("Pergunta") and hasSetTextAction()).performTextInput("Pizza ou sushi?")
        rule.onNode(hasText("Opção 1") and hasSetTextAction()).performTextInput("Pizza")
        rule.onNode(hasText("Opção 2") and hasSetTextAction()).performTextInput("Sushi")
        rule.onNodeWithText("Enviar enquete").performClick()
        waitFor(rule, "📊 Pizza ou sushi?")
        assertEquals("\u0002poll\u0002Pizza ou sushi?\u0002Pizza\u0002Sushi", messages(ana, gid).last()["content"].asString)

        // What the microphone and the sticker sheet hand over: a recorded file, a sticker url.
        val voice = File(rule.activity.cacheDir, "voz.m4a").apply { writeBytes(byteArrayOf(0, 0, 0, 24)) }
        // Calls the screen's upload function directly, which must delete the recorded file once it
        // succeeds.
        runBlocking { uploadGroupAudio(voice, gid) }
        assertFalse(voice.exists())
        waitFor(rule, "Áudio")
        // A link such as a sticker url is stored as the message's image_url, exactly as given.
        runBlocking { sendGroupLinkMessage(gid, "https://app.example/figurinha.webp", mutableStateOf(emptyList())) }
        rule.waitUntil(10_000) { messages(ana, gid).last()["image_url"]?.asString == "https://app.example/figurinha.webp" }
    }

    /** The microphone: a device's recorder writes the voice into the file it was given. */
    @Implements(MediaRecorder::class)
    class Mic : ShadowMediaRecorder() {
        /**
         * Writes bytes into the output file so the recording has content; super.start keeps the
         * shadow's own state.
         */
        @Implementation public override fun start() { super.start(); File(outputPath).writeBytes(byteArrayOf(0, 0, 0, 24)) }
    }

    @Test
    @Config(shadows = [Mic::class])
    fun voiceMessageThatFailsToSendIsKeptAndReported() {
        // Granted beforehand so tapping 🎤 records without a permission prompt.
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val (gid, _) = group(ana, "Recado", bia)
        open(ana, gid)
        waitFor(rule, "🎤")
        rule.onNodeWithText("🎤").performClick()
        // While recording, the ✓ control sends the voice message.
        waitFor(rule, "✓")
        // Saved so that the finally block restores the server for later tests even if the wait
        // fails.
        val server = System.getProperty("fennotro.server")
        // The network goes away before the voice message is sent.
        System.setProperty("fennotro.server", "http://127.0.0.1:9/")
        try {
            rule.onNodeWithText("✓").performClick()
            waitFor(rule, "Não foi possível enviar o áudio")
        } finally { System.setProperty("fennotro.server", server) }
        // After the failure, a non-empty audio_* file must remain in the cache dir.
        assertTrue(rule.activity.cacheDir.listFiles()!!.any { it.name.startsWith("audio_") && it.length() > 0 })
    }

    @Test
    fun messageActionsCopyEditDeleteAndReport() {
        val (gid, _) = group(ana, "Ações", bia)
        send(ana, gid, "minha msg")
        send(bia, gid, "msg da Bia")
        open(ana, gid)
        waitFor(rule, "msg da Bia")

        longPress("msg da Bia")
        rule.onNodeWithText("Copiar").performClick()
        assertEquals("msg da Bia", clipboardText())

        longPress("minha msg")
        rule.onNodeWithText("Editar").performClick()
        // The edit field starts filled with the original text, which is replaced whole.
        rule.onNode(hasText("minha msg") and hasSetTextAction()).performTextReplacement("editada")
        rule.onNodeWithText("Salvar").performClick()
        waitFor(rule, "editada")
        // The server's oldest message is Ana's, and it must now carry the edited text.
        rule.waitUntil(10_000) { messages(ana, gid).first()["content"].asString == "editada" }

        longPress("editada")
        rule.onNodeWithText("Apagar para todos").performClick()
        waitFor(rule, "🚫 Mensagem apagada")

        longPress("msg da Bia")
        rule.onNodeWithText("Denunciar").performClick()
        rule.onNodeWithText("Assédio / abuso").performClick()
        rule.onNodeWithText("Enviar").performClick()
        waitFor(rule, "Denúncia enviada")
        rule.onNodeWithText("OK").performClick()

        longPress("msg da Bia")
        rule.onNodeWithText("Apagar para mim").performClick()
        gone(rule, "msg da Bia")
        // Deleting only for herself must also drop the message from Ana's server history, not just
        // from the screen.
        rule.waitUntil(10_000) { messages(ana, gid).none { it["content"]?.asString == "msg da Bia" } }
    }

    @Test
    fun inviteCardOpensTheInviteAndSenderOpensProfile() {
        val (gid, _) = group(ana, "Geral", bia)
        // The second group's invite code is embedded in the message as a link.
        val (_, code) = group(bia, "Grupo Convidado")
        send(bia, gid, "vem https://app.example/grupos/entrar/$code")
        var invite: String? = null
        open(ana, gid, onOpenInvite = { invite = it })
        // The message shows the invited group's name on an invite card.
        waitFor(rule, "Grupo Convidado")
        rule.onNodeWithText("Entrar no grupo").performClick()
        assertEquals(code, invite)

        // The first node with Bia's name is taken as the sender label; tapping it should show her
        // @username.
        rule.onAllNodesWithText(bia.name)[0].performClick()
        waitFor(rule, "@${bia.username}")
    }

    @Test
    fun settingsInviteLinkPhotoAndCover() {
        val (gid, code) = group(ana, "Antigo", bia)
        open(ana, gid)
        waitFor(rule, "Antigo")
        rule.onNodeWithContentDescription("Mais opções").performClick()
        rule.onNodeWithText("Configurações do grupo").performClick()
        waitFor(rule, "Copiar link")
        // The settings scroll, so each control is scrolled into view before clicking.
        rule.onNodeWithText("Copiar link").performScrollTo().performClick()
        assertTrue(clipboardText().endsWith("/grupos/entrar/$code"))
        rule.onNode(hasText("Nome") and hasSetTextAction()).performTextClearance()
        rule.onNode(hasText("Nome") and hasSetTextAction()).performTextInput("Novo Nome")
        rule.onNode(hasText("Regras") and hasSetTextAction()).performTextInput("Respeito sempre")
        // The second toggle; per the is_public assertion below, it makes the group public.
        rule.onAllNodes(isToggleable())[1].performScrollTo().performClick()
        rule.onNodeWithText("Salvar").performScrollTo().performClick()
        waitFor(rule, "Regras do grupo")
        rule.onNodeWithText("Novo Nome").assertExists()
        val g = call(ana, "GET", "api/grupos/$gid")["group"].asJsonObject
        assertEquals("Novo Nome", g["name"].asString)
        assertEquals(1, g["is_public"].asInt)

        // Tapping the group name reaches the photo and cover actions.
        rule.onNodeWithText("Novo Nome").performClick()
        rule.onNodeWithText("Alterar foto").performClick()
        GroupTestKit.pickFile(rule.activity)
        rule.waitUntil(10_000) { call(ana, "GET", "api/grupos/$gid")["group"].asJsonObject.has("avatar_url") }
        rule.onNodeWithText("Alterar capa").performClick()
        GroupTestKit.pickFile(rule.activity, "capa.jpg")
        rule.waitUntil(10_000) { call(ana, "GET", "api/grupos/$gid")["group"].asJsonObject.has("cover_url") }
    }

    @Test
    fun ownerClearsHistoryThenDeletesGroup() {
        val (gid, _) = group(ana, "Temporário", bia)
        send(bia, gid, "mensagem antiga")
        var back = false
        open(ana, gid, onBack = { back = true })
        waitFor(rule, "mensagem antiga")
        rule.onNodeWithContentDescription("Mais opções").performClick()
        rule.onNodeWithText("Limpar histórico").performClick()
        rule.onNodeWithText("Limpar").performClick()
        waitFor(rule, "Histórico limpo")
        gone(rule, "mensagem antiga")
        assertTrue(messages(ana, gid).isEmpty())

        rule.onNodeWithContentDescription("Mais opções").performClick()
        // The owner is offered deletion but not leaving.
        assertTrue(rule.onAllNodesWithText("Sair do grupo").fetchSemanticsNodes().isEmpty())
        rule.onNodeWithText("Apagar grupo").performClick()
        rule.onNodeWithText("Apagar").performClick()
        // onBack must fire once the group is deleted.
        rule.waitUntil(10_000) { back }
        assertTrue(call(ana, "GET", "api/grupos")["groups"].asJsonArray.none { it.asJsonObject["id"].asInt == gid })
    }

    @Test
    fun memberLeavesGroup() {
        val (gid, _) = group(ana, "Saída", bia)
        var back = false
        open(bia, gid, onBack = { back = true })
        waitFor(rule, "2 membros")
        rule.onNodeWithContentDescription("Mais opções").performClick()
        // A plain member is offered leaving but not deletion.
        assertTrue(rule.onAllNodesWithText("Apagar grupo").fetchSemanticsNodes().isEmpty())
        rule.onNodeWithText("Sair do grupo").performClick()
        rule.onNodeWithText("Sair").performClick()
        rule.waitUntil(10_000) { back }
        assertTrue(call(bia, "GET", "api/grupos")["groups"].asJsonArray.none { it.asJsonObject["id"].asInt == gid })
    }

    @Test
    fun membersAddPromoteDemoteRemove() {
        val n = System.nanoTime().toString().takeLast(6)
        val carla = register("Caio$n")
        val davi = register("Davi$n")
        val (gid, _) = group(ana, "Equipe", bia, carla)
        open(ana, gid)
        waitFor(rule, "3 membros")
        rule.onNodeWithContentDescription("Mais opções").performClick()
        rule.onNodeWithText("Membros").performClick()
        waitFor(rule, "Membros (3)")

        rule.onNodeWithText(carla.name).performClick()
        rule.onNodeWithText("Tornar administrador").performClick()
        // Appears as the badge on the promoted member's row.
        waitFor(rule, "Admin")
        rule.onNodeWithText(carla.name).performClick()
        rule.onNodeWithText("Remover administrador").performClick()
        gone(rule, "Admin")
        rule.onNodeWithText(bia.name).performClick()
        rule.onNodeWithText("Remover do grupo").performClick()
        waitFor(rule, "Membros (2)")

        rule.onNodeWithText("Adicionar").performClick()
        rule.onNode(hasText("Buscar pessoas") and hasSetTextAction()).performTextInput(davi.name)
        // Excludes the search field itself, which also holds Davi's name.
        rule.waitUntil(30_000) { rule.onAllNodes(hasText(davi.name) and !hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasText(davi.name) and !hasSetTextAction()).performClick()
        waitFor(rule, "Membros (3)")
        val roles = call(ana, "GET", "api/grupos/$gid/membros")["members"].asJsonArray.associate { it.asJsonObject["user_id"].asInt to it.asJsonObject["role"].asString }
        // Bia has been removed, the owner keeps "owner", and Carla is back to "member" after being
        // demoted.
        assertEquals(mapOf(ana.id to "owner", carla.id to "member", davi.id to "member"), roles)
    }

    @Test
    fun memberSearchAnsweredAfterTheTextChangedIsDropped() {
        val davi = register("Davi" + System.nanoTime().toString().takeLast(6))
        val (gid, _) = group(ana, "Busca")
        open(ana, gid)
        waitFor(rule, "Busca")
        rule.onNodeWithContentDescription("Mais opções").performClick()
        rule.onNodeWithText("Membros").performClick()
        waitFor(rule, "Adicionar")
        rule.onNodeWithText("Adicionar").performClick()
        // The server is slow: it answers the search only after the field has been emptied.
        val server = FennotroStubServer.shared()
        // held confirms the thread owns the server's monitor before typing starts; release lets
        // the server answer.
        val held = CountDownLatch(1)
        val release = CountDownLatch(1)
        // Holds the server's monitor, so the search request below stays pending until release.
        val slow = thread { synchronized(server) { held.countDown(); release.await() } }
        held.await()
        // True while ApiClient's client still has a users/search call in flight.
        fun searching() = ApiClient.httpClient.dispatcher.runningCalls().any { it.request().url.encodedPath.endsWith("users/search") }
        try {
            rule.onNode(hasText("Buscar pessoas") and hasSetTextAction()).performTextInput(davi.name)
            rule.waitUntil(10_000) { searching() }
            // The field is emptied while the search answer is still held back.
            rule.onNode(hasText(davi.name) and hasSetTextAction()).performTextClearance()
        } finally { release.countDown(); slow.join() }
        // Waits until the late answer has arrived and been processed before checking that no
        // result row appeared.
        rule.waitUntil(10_000) { !searching() }
        rule.waitForIdle()
        assertTrue(rule.onAllNodes(hasText(davi.name) and !hasSetTextAction()).fetchSemanticsNodes().isEmpty())
    }
}
