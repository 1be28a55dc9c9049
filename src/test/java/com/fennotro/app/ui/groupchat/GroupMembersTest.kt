package com.fennotro.app.ui.groupchat

import android.content.ClipboardManager
import android.content.Context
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

@RunWith(RobolectricTestRunner::class)
/** The members sheet of a group chat, in a class of its own so that it runs on a fresh app. */
class GroupMembersTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private lateinit var ana: TestUser
    private lateinit var bia: TestUser

    @Before
    fun setUp() {
        GroupTestKit.start()
        val n = System.nanoTime().toString().takeLast(6)
        ana = register("Lu$n")
        bia = register("Rafa$n")
    }

    @After
    fun tearDown() { WebSocketManager.disconnect() }

    /** The screen as [me], with the app's socket connected. */
    private fun open(me: TestUser, groupId: Int, onBack: () -> Unit = {}, onOpenInvite: (String) -> Unit = {}) {
        GroupTestKit.actAs(me)
        WebSocketManager.connect()
        rule.setContent { GroupChatScreen(groupId, "Grupo", null, me.id, onBack, onOpenInvite) }
    }

    private fun messages(u: TestUser, gid: Int) = call(u, "GET", "api/grupos/$gid/mensagens")["messages"].asJsonArray.map { it.asJsonObject }
    private fun clipboardText() = (rule.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip?.getItemAt(0)?.text.toString()
    private fun longPress(text: String) = rule.onNodeWithText(text).performTouchInput { longClick() }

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
        waitFor(rule, "Admin")
        rule.onNodeWithText(carla.name).performClick()
        rule.onNodeWithText("Remover administrador").performClick()
        gone(rule, "Admin")
        rule.onNodeWithText(bia.name).performClick()
        rule.onNodeWithText("Remover do grupo").performClick()
        waitFor(rule, "Membros (2)")

        rule.onNodeWithText("Adicionar").performClick()
        rule.onNode(hasText("Buscar pessoas") and hasSetTextAction()).performTextInput(davi.name)
        rule.waitUntil(30_000) { rule.onAllNodes(hasText(davi.name) and !hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasText(davi.name) and !hasSetTextAction()).performClick()
        waitFor(rule, "Membros (3)")
        val roles = call(ana, "GET", "api/grupos/$gid/membros")["members"].asJsonArray.associate { it.asJsonObject["user_id"].asInt to it.asJsonObject["role"].asString }
        assertEquals(mapOf(ana.id to "owner", carla.id to "member", davi.id to "member"), roles)
    }
}
