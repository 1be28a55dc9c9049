/*
 * Runs Robolectric Compose tests of VipScreen against the stub server, with a new account
 * registered and logged in before each test. Each test waits for text nodes to appear, clicks
 * through the screen, and checks the outcome in two places: on screen, and on the server through
 * direct API calls such as me() and getMe(). Payment is simulated with server.markPaid(order id),
 * and the main clock is advanced so the screen's timed checks see the new state. setContent must
 * come before any waitFor, because waitFor only searches the tree that setContent has built.
 */
package com.fennotro.app.ui.vip

import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.fennotro.app.MainApp
import com.fennotro.app.MainThreadTestDispatcher
import com.fennotro.app.data.api.ApiClient
import com.fennotro.app.data.api.CheckoutRequest
import com.fennotro.app.ui.browser.BrowserActivity
import com.fennotro.stub.server.FennotroStubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VipScreenTest {
    /**
     * Hosts VipScreen in a plain ComponentActivity. The card test also uses this activity to read
     * which intent the screen started.
     */
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>(MainThreadTestDispatcher())
    /**
     * Each test registers its own account on this server, so no test depends on VIP state or
     * usernames left over from another test.
     */
    private val server = FennotroStubServer.shared()
    private val app = ApplicationProvider.getApplicationContext<MainApp>()

    @Before
    fun login() {
        // Points the app's server address property at the stub server before the register call
        // below is made.
        System.setProperty("fennotro.server", server.baseUrl())
        // The last nine digits of nanoTime make the account unique, e.g. 1234567890123456 gives
        // "890123456", so the username is "cli890123456".
        val n = System.nanoTime().toString().takeLast(9)
        // If registration is refused, r.token is null and the !! below makes setup fail before any
        // test runs.
        val r = runBlocking { ApiClient.api.register("Cliente", "cli$n", "cli$n@ex.com", "segredo1", "true", "personal", "2000-01-01") }
        // Saving the token in the session store makes VipScreen's own requests run as this new
        // account.
        app.sessionStore.saveToken(r.token!!)
    }

    /**
     * Polls the semantics tree for up to 15 s until at least one node has the text, matched
     * exactly or as a substring; past that, waitUntil fails the test.
     */
    private fun waitFor(text: String, substring: Boolean = false) =
        rule.waitUntil(15_000) { rule.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Reads VIP state straight from the server rather than the UI; the !! fails the test if the
     * catalog has no me section.
     */
    private fun me() = runBlocking { ApiClient.api.getBillingCatalog().me!! }

    @Test
    fun moneyFormatsRealAndDollar() {
        // Checks that brl uses a dot for thousands and a comma for decimals, while usd uses a
        // plain dot decimal.
        assertEquals("R$ 1.234,50", money(1234.5, "brl"))
        assertEquals("US$ 1.98", money(1.98, "usd"))
    }

    @Test
    fun pixOrderShowsQrAndStaysLockedUntilPaid() {
        rule.setContent { VipScreen() }
        waitFor("Mensal")
        rule.onNodeWithText("Selo de verificado").assertExists()
        rule.onNodeWithText("Mensal").performScrollTo().performClick()
        // Several buttons share this label, so index 0 picks the first match.
        rule.onAllNodesWithText("Pagar com Pix")[0].performScrollTo().performClick()
        waitFor("PIX-FENNOTRO-", substring = true)
        rule.onNodeWithContentDescription("QR Code Pix").assertExists()
        rule.onNodeWithText("Copiar código Pix").assertExists()
        // Reads the displayed Pix code from the node's Text property; its numeric part is the
        // order id passed to markPaid below.
        val code = rule.onNode(hasText("PIX-FENNOTRO-", substring = true)).fetchSemanticsNode()
            .config[SemanticsProperties.Text].first().text

        // Polled while unpaid: nothing unlocks.
        rule.mainClock.advanceTimeBy(7_000)
        // Lets any request that fired during the 7 s advance finish before the server is asked
        // whether the account is VIP.
        rule.waitForIdle()
        assertFalse(me().vip)
        rule.onNodeWithText("Aguardando a confirmação do pagamento…").assertExists()
        assertTrue(rule.onAllNodes(hasText("VIP ativo", substring = true)).fetchSemanticsNodes().isEmpty())

        // Takes the third hyphen-separated part as the order id, e.g. "PIX-FENNOTRO-42" gives 42;
        // toLong throws if that part is not numeric.
        server.markPaid(code.split("-")[2].toLong())
        // Moves the clock forward so the screen's next timed check runs and picks up the paid
        // order.
        rule.mainClock.advanceTimeBy(3_500)
        waitFor("VIP ativo até", substring = true)
        rule.onNodeWithText("Você não entra na lista de quem viu").assertExists()
    }

    @Test
    fun cardOrderOpensPaymentPageInApp() {
        rule.setContent { VipScreen() }
        waitFor("Anual")
        rule.onAllNodesWithText("Pagar com cartão")[0].performScrollTo().performClick()
        waitFor("Conclua o pagamento na página do cartão.")
        // If the screen started no activity, this is null and the next line fails.
        val started = shadowOf(rule.activity).nextStartedActivity
        assertEquals(BrowserActivity::class.java.name, started.component?.className)
        assertTrue(started.getStringExtra(BrowserActivity.EXTRA_URL)!!.contains("/pay/"))
    }

    @Test
    fun ghostToggleIsSavedForVip() {
        runBlocking {
            // Pays for the monthly plan before the screen is shown, so VipScreen opens already in
            // its VIP state with the ghost switch visible.
            val order = ApiClient.api.checkout(CheckoutRequest("vip_monthly", "pix")).order_id!!
            server.markPaid(order)
        }
        rule.setContent { VipScreen() }
        waitFor("Você não entra na lista de quem viu")
        // onNode requires exactly one match, so this click fails if the screen shows more than one
        // toggleable node.
        rule.onNode(isToggleable()).performScrollTo().performClick()
        // Each check calls the server through me(), so the test passes only once the toggle has
        // been saved, not merely redrawn.
        rule.waitUntil(10_000) { me().story_ghost }
    }

    @Test
    fun freeUsernameIsClaimed() {
        // The name is "livre" plus the last six nanoTime digits, 11 characters in all.
        val name = "livre" + System.nanoTime().toString().takeLast(6)
        rule.setContent { VipScreen() }
        waitFor("@username premium")
        // Assumes the name field is the only node on screen that accepts text input.
        rule.onNode(hasSetTextAction()).performScrollTo().performTextInput(name)
        rule.onNodeWithText("Ver").performClick()
        waitFor("@$name está livre! ✅")
        rule.onNodeWithText("Usar @$name").performScrollTo().performClick()
        waitFor("Pronto! Agora você é @$name")
        // Confirms that the server itself now holds the new username.
        assertEquals(name, runBlocking { ApiClient.api.getMe().user?.username })
    }

    @Test
    fun premiumUsernameIsBoughtThroughCheckout() {
        // The name is "z" plus three digits, e.g. "z417", the kind of name this test expects the
        // screen to report as premium.
        val name = "z" + System.nanoTime().toString().takeLast(3)
        rule.setContent { VipScreen() }
        waitFor("@username premium")
        rule.onNode(hasSetTextAction()).performScrollTo().performTextInput(name)
        rule.onNodeWithText("Ver").performClick()
        waitFor("@$name está livre e é premium ✨")
        // Clicks the last "Pagar com Pix" node, e.g. index 2 of three matches, because the plan
        // buttons higher on the screen share the label.
        rule.onAllNodesWithText("Pagar com Pix").let { it[it.fetchSemanticsNodes().size - 1] }.performScrollTo().performClick()
        waitFor("@$name")
        rule.onNodeWithContentDescription("QR Code Pix").assertExists()
    }
}
