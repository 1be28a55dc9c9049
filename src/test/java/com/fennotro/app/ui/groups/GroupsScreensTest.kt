/*
 * Drives GroupsScreen, GroupJoinScreen, PaidGroupSettingsDialog and GroupCreateScreen under
 * Robolectric against the shared FennotroStubServer, with GroupTestKit building accounts and
 * groups and making raw API calls. Each test first sets up server state as one user through
 * GroupTestKit. It then renders one screen acting as ana and drives it through Compose test nodes.
 * Finally it checks both the callback the screen fired and what the server now stores. waitFor and
 * gone block until a text appears or disappears, because the screens load their data
 * asynchronously.
 */
package com.fennotro.app.ui.groups

import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.lifecycle.Lifecycle
import com.fennotro.app.MainThreadTestDispatcher
import com.fennotro.app.data.model.Group
import com.fennotro.app.ui.browser.BrowserActivity
import com.fennotro.app.ui.groups.GroupTestKit.call
import com.fennotro.app.ui.groups.GroupTestKit.gone
import com.fennotro.app.ui.groups.GroupTestKit.group
import com.fennotro.app.ui.groups.GroupTestKit.register
import com.fennotro.app.ui.groups.GroupTestKit.waitFor
import com.fennotro.stub.server.FennotroStubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GroupsScreensTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>(MainThreadTestDispatcher())
    private lateinit var ana: TestUser
    private lateinit var bia: TestUser

    @Before
    fun setUp() {
        // start() has to come before register and actAs, which both go through GroupTestKit.
        GroupTestKit.start()
        // Names of their own: the stand-in server is shared by every test in the run.
        val n = System.nanoTime().toString().takeLast(6)
        ana = register("Lu$n")
        bia = register("Rafa$n")
        // Every screen rendered below acts as ana; bia only acts through direct API calls.
        GroupTestKit.actAs(ana)
    }

    @Test
    fun listShowsUnreadFiltersAndRefreshes() {
        // group returns the new group's id and invite code; bia is added here as a member so she
        // can post in Alfa.
        val (alfa, _) = group(ana, "Alfa", bia)
        group(ana, "Beta")
        // bia's message leaves ana one unread in Alfa, which the list shows as the badge text "1".
        GroupTestKit.send(bia, alfa, "oi")
        var opened: Int? = null
        rule.setContent { GroupsScreen(onOpenGroup = { id, _, _ -> opened = id }) }
        waitFor(rule, "Beta")
        rule.onNodeWithText("1").assertExists()

        // The lowercase "alf" still keeps Alfa while Beta disappears, so the filter matches
        // regardless of case.
        rule.onNode(hasSetTextAction()).performTextInput("alf")
        gone(rule, "Beta")
        rule.onNode(hasSetTextAction()).performTextClearance()
        // Gama is created on the server after the list has loaded, so it can only appear through
        // the swipe-down refresh.
        group(ana, "Gama")
        rule.onNode(hasScrollAction()).performTouchInput { swipeDown() }
        waitFor(rule, "Gama")

        rule.onNodeWithText("Alfa").performClick()
        // onOpenGroup receives the group id as its first argument.
        assertEquals(alfa, opened)
    }

    @Test
    fun searchPublicGroupPreviewAndJoin() {
        val (id, _) = group(bia, "Clube Aberto")
        // Making the group public and giving it rules lets ana find it by search and read "Sem
        // spam" in its preview before joining.
        call(bia, "PATCH", "api/grupos/$id", """{"is_public":true,"rules":"Sem spam"}""")
        var opened: Int? = null
        rule.setContent { GroupsScreen(onOpenGroup = { gid, _, _ -> opened = gid }) }
        rule.onNode(hasSetTextAction()).performTextInput("Clube Ab")
        waitFor(rule, "Clube Aberto")
        rule.onNodeWithText("Clube Aberto").performClick()
        waitFor(rule, "Sem spam")
        rule.onNodeWithText("Entrar no grupo").performClick()
        // Joining finishes asynchronously; the server must then report ana's role as member.
        rule.waitUntil(10_000) { opened == id }
        assertEquals("member", call(ana, "GET", "api/grupos/$id")["my_role"].asString)
    }

    @Test
    fun groupJoinedAfterItsSearchShowsOnceAfterRefresh() {
        // A unique name ensures the search can match only this group, even with groups left on the
        // shared server by other tests.
        val name = "Roda" + System.nanoTime().toString().takeLast(6)
        val (id, code) = group(bia, name)
        call(bia, "PATCH", "api/grupos/$id", """{"is_public":true}""")
        rule.setContent { GroupsScreen(onOpenGroup = { _, _, _ -> }) }
        // A prefix of the name (all but its last character) is enough to match it.
        rule.onNode(hasSetTextAction()).performTextInput(name.dropLast(1))
        waitFor(rule, name)
        // Joined through its invite link while the search result is on screen, then a refresh.
        call(ana, "POST", "api/grupos/invite/$code/entrar")
        rule.onNode(hasScrollAction()).performTouchInput { swipeDown() }
        // After the refresh the group sits in ana's own list, so the public-search section shows
        // its empty text and the name must appear exactly once rather than in both sections.
        waitFor(rule, "Não encontraste outros grupos públicos")
        assertEquals(1, rule.onAllNodes(hasText(name)).fetchSemanticsNodes().size)
    }

    @Test
    fun inviteLinkPreviewThenJoin() {
        val (id, code) = group(bia, "Turma")
        var joined: Int? = null
        rule.setContent { GroupJoinScreen(code, onJoined = { gid, _, _ -> joined = gid }, onBack = {}) }
        waitFor(rule, "Entrar no grupo Turma?")
        rule.onNodeWithText("Entrar").performClick()
        rule.waitUntil(10_000) { joined == id }
    }

    @Test
    fun paidGroupShowsPaywallAndUnpaidOrderKeepsMeOut() {
        val (id, code) = group(bia, "Sala VIP")
        GroupTestKit.connectMp(bia)
        // bia links a payments account first, then enables charging at 10.0 BRL; the server
        // answers ok.
        assertTrue(call(bia, "POST", "api/grupos/$id/pago", """{"enabled":true,"price_brl":10.0}""")["ok"].asBoolean)
        var joined: Int? = null
        rule.setContent { GroupJoinScreen(code, onJoined = { gid, _, _ -> joined = gid }, onBack = {}) }
        waitFor(rule, "Entrar no grupo Sala VIP?")
        rule.onNodeWithText("Entrar").performClick()
        // On a paid group, Entrar shows the paywall instead of joining, with 10.0 formatted as "R$
        // 10,00".
        waitFor(rule, "Grupo exclusivo")
        rule.onNodeWithText("R$ 10,00").assertExists()
        rule.onNodeWithText("Pagar com Pix").performClick()
        waitFor(rule, "PIX-FENNOTRO-", substring = true)
        // Reads the shown Pix code. For "PIX-FENNOTRO-42", split("-")[2] is "42", the order id
        // later handed to markPaid.
        val pix = rule.onNode(hasText("PIX-FENNOTRO-", substring = true)).fetchSemanticsNode()
            .config[SemanticsProperties.Text].first().text

        // Seven seconds of virtual time pass with the order unpaid; onJoined must not fire and the
        // invite preview must report no role for ana.
        rule.mainClock.advanceTimeBy(7_000)
        rule.waitForIdle()
        assertEquals(null, joined)
        assertEquals(null, call(ana, "GET", "api/grupos/invite/$code")["my_role"])

        // Once the server marks the order paid, 3.5 more seconds let the screen notice it, call
        // onJoined and leave ana a member.
        FennotroStubServer.shared().markPaid(pix.split("-")[2].toLong())
        rule.mainClock.advanceTimeBy(3_500)
        rule.waitUntil(10_000) { joined == id }
        assertEquals("member", call(ana, "GET", "api/grupos/invite/$code")["my_role"].asString)
    }

    @Test
    fun ownerConnectsSetsPriceInRangeAndSeesEarnings() {
        val (id, _) = group(ana, "Mentoria")
        rule.setContent { PaidGroupSettingsDialog(id, onDismiss = {}) }
        waitFor(rule, "Nenhuma venda ainda.")
        rule.onNodeWithText("Conectar").performClick()
        // Tapping Conectar starts an activity asynchronously; the test waits until Robolectric
        // records one and checks that it is BrowserActivity.
        rule.waitUntil(10_000) { shadowOf(rule.activity).peekNextStartedActivity() != null }
        val tab = shadowOf(rule.activity).nextStartedActivity
        assertEquals(BrowserActivity::class.java.name, tab.component?.className)
        GroupTestKit.connectMp(ana)
        // Back from the provider page: the dialog reads the account again.
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        waitFor(rule, "Conectado · você recebe por Pix e cartão")

        // The form's only toggle turns charging on, and a price of 2 lies below the minimum of 5.
        // Save is therefore refused with the range message, and the field label keeps showing the
        // range.
        rule.onNode(isToggleable()).performScrollTo().performClick()
        rule.onNode(hasSetTextAction()).performScrollTo().performTextInput("2")
        rule.onNodeWithText("Salvar").performScrollTo().performClick()
        waitFor(rule, "O preço deve ficar entre R$ 5 e R$ 999")
        rule.onNodeWithText("Preço em R$ (de 5 a 999)").assertExists()

        rule.onNode(hasSetTextAction()).performTextClearance()
        // Letters are dropped from the input, so "12,50abc" stays as "12,50". For that price the
        // dialog states R$ 11,25 per person, and the server stores 12.5.
        rule.onNode(hasSetTextAction()).performTextInput("12,50abc")
        rule.onNodeWithText("12,50").assertExists()
        rule.onNodeWithText("Você recebe R$ 11,25 por pessoa (o Mercado Pago também desconta a tarifa dele).").assertExists()
        rule.onNodeWithText("Salvar").performScrollTo().performClick()
        waitFor(rule, "Cobrança ativada.")
        val paid = call(ana, "GET", "api/grupos/$id/pago")
        assertTrue(paid["enabled"].asBoolean)
        assertEquals(12.5, paid["price_brl"].asDouble, 0.001)
    }

    @Test
    fun createGroupWithPhotoAndPostingRule() {
        var created: Group? = null
        rule.setContent { GroupCreateScreen(onBack = {}, onGroupCreated = { created = it }) }
        // Creating with an empty name is refused with the required-name error before anything else
        // is filled in.
        rule.onNodeWithText("Criar grupo").performScrollTo().performClick()
        waitFor(rule, "O nome do grupo é obrigatório")

        rule.onNodeWithContentDescription("Adicionar foto").performClick()
        rule.onNodeWithText("Escolher da galeria").performClick()
        // pickFile answers the gallery chooser opened by "Escolher da galeria".
        GroupTestKit.pickFile(rule.activity)
        rule.onNode(hasText("Nome do grupo") and hasSetTextAction()).performTextInput("Leitores")
        rule.onNode(hasText("Descrição (opcional)") and hasSetTextAction()).performTextInput("Livros do mês")
        // Switching on the form's toggle is what the server stores as post_permission "admins".
        rule.onNode(isToggleable()).performScrollTo().performClick()
        rule.onNodeWithText("Criar grupo").performScrollTo().performClick()
        rule.waitUntil(10_000) { created != null }

        val g = call(ana, "GET", "api/grupos/${created!!.id}")["group"].asJsonObject
        assertEquals("Leitores", g["name"].asString)
        assertEquals("Livros do mês", g["description"].asString)
        assertEquals("admins", g["post_permission"].asString)
        // The avatar URL given to onGroupCreated must equal the one the server stored for the
        // group.
        assertEquals(created!!.avatar_url, g["avatar_url"].asString)
    }
}
