/*
 * Builds a business account with a paid basic plan, default settings and two catalog items, one
 * with an https link and one whose link has no scheme. It then switches the session to a new
 * personal account and renders BusinessProfileSection for that business as seen by this viewer.
 * The tests check the hours line, joining and leaving the news list against the server's profile,
 * opening a catalog link through a view intent, asking about an item in chat, and the toast shown
 * when no app can open a link.
 */
package com.fennotro.app.ui.business

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.fennotro.app.MainApp
import com.fennotro.app.MainThreadTestDispatcher
import com.fennotro.app.data.api.ApiClient
import com.fennotro.app.data.api.BizSettings
import com.fennotro.app.data.api.CatalogItem
import com.fennotro.app.data.api.CheckoutRequest
import com.fennotro.stub.server.FennotroStubServer
import kotlinx.coroutines.runBlocking
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BusinessProfileSectionTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>(MainThreadTestDispatcher())
    private val server = FennotroStubServer.shared()
    private val app = ApplicationProvider.getApplicationContext<MainApp>()
    /**
     * Id of the business account, read before the session switches to the viewer.
     */
    private var bizId = 0

    /** A business with a plan, hours and one catalog item, seen by another user. */
    @Before
    fun setUp() {
        System.setProperty("fennotro.server", server.baseUrl())
        runBlocking {
            // Every call up to getMe runs while the business token is saved; the viewer's token is
            // saved only after bizId is read.
            app.sessionStore.saveToken(register("business"))
            server.markPaid(ApiClient.api.checkout(CheckoutRequest("biz_basic_30", "pix")).order_id!!)
            // Default BizSettings; the hours line checked later comes from these defaults.
            ApiClient.api.saveBusinessSettings(BizSettings())
            // Bolo gets a price and an https link, and null fills the other optional parts.
            ApiClient.api.addCatalogItem("Bolo".toRequestBody(), "R$ 20".toRequestBody(), null, "https://loja.example/bolo".toRequestBody(), null)
            // Torta has no price and a link without a scheme; the last test opens it with activity
            // checking turned on.
            ApiClient.api.addCatalogItem("Torta".toRequestBody(), null, null, "loja.example/torta".toRequestBody(), null)
            bizId = ApiClient.api.getMe().user!!.id
            app.sessionStore.saveToken(register("personal"))
        }
    }

    private suspend fun register(type: String): String {
        // The nanosecond suffix keeps every registration unique on the shared server.
        val n = System.nanoTime().toString().takeLast(9)
        return ApiClient.api.register("Pessoa $n", "p$n", "p$n@ex.com", "segredo1", "true", type, "2000-01-01", "12345678000199").token!!
    }

    private fun waitFor(text: String, substring: Boolean = false) =
        rule.waitUntil(15_000) { rule.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun hoursShownAndNewsSubscribedAndLeft() {
        rule.setContent { BusinessProfileSection(bizId) }
        // Open days and the time range are expected together in one line.
        waitFor("seg, ter, qua, qui, sex · 09:00–18:00")
        rule.onNodeWithText("Receber novidades e promoções").performClick()
        waitFor("Sair da lista de novidades")
        // The server's subscribed flag is checked as well as the button label, and again after
        // leaving.
        assertTrue(runBlocking { ApiClient.api.getBusinessProfile(bizId).subscribed })
        rule.onNodeWithText("Sair da lista de novidades").performClick()
        waitFor("Receber novidades e promoções")
        assertFalse(runBlocking { ApiClient.api.getBusinessProfile(bizId).subscribed })
    }

    @Test
    fun catalogItemOpensItsLinkAndAsksInChat() {
        var asked: CatalogItem? = null
        rule.setContent { BusinessProfileSection(bizId, onAskInChat = { asked = it }) }
        waitFor("Catálogo")
        rule.onNodeWithText("Bolo").performClick()
        rule.onNodeWithText("Abrir link").performClick()
        // Robolectric records the started view intent, and its data must be the item's link
        // unchanged.
        val view = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://loja.example/bolo", view.dataString)
        rule.onNodeWithText("Perguntar no chat").performClick()
        // The clicked item's own CatalogItem reaches onAskInChat.
        assertEquals("Bolo", asked?.title)
    }

    @Test
    fun catalogLinkThatNoAppOpensShowsAMessage() {
        // With checkActivities on, starting an intent that no activity resolves throws, and the
        // section is expected to show the toast instead.
        shadowOf(app).checkActivities(true)
        rule.setContent { BusinessProfileSection(bizId) }
        waitFor("Torta")
        rule.onNodeWithText("Torta").performClick()
        rule.onNodeWithText("Abrir link").performClick()
        assertEquals("Não foi possível abrir o link.", ShadowToast.getTextOfLatestToast())
    }
}
