/*
 * Signs in on the shared FennotroStubServer, then opens BrowserActivity on a link that is not
 * marked trusted and walks its safety screen. The test waits for the check result, sends a report
 * that turns the server's verdict for the URL into danger, and then opens the page in the WebView.
 * The rule chain signs in before the activity launches, so the screen's requests already carry the
 * session.
 */
package com.fennotro.app.ui.browser

import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.fennotro.app.MainThreadTestDispatcher
import com.fennotro.app.ui.StubSession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class BrowserActivityTest {
    private lateinit var me: StubSession.Account
    /**
     * These values are read while the rule's intent is built, during construction, so changing
     * them inside a test would not change the launched activity.
     */
    private var url = "https://loja.example.test/promo"
    private var trusted = false

    private val signIn = object : ExternalResource() {
        override fun before() { me = StubSession.signIn("Ana") }
    }
    /**
     * The last argument pulls the launched activity out of the scenario, so compose.activity can
     * reach it.
     */
    private val compose = AndroidComposeTestRule(
        ActivityScenarioRule<BrowserActivity>(
            Intent(ApplicationProvider.getApplicationContext(), BrowserActivity::class.java)
                .putExtra(BrowserActivity.EXTRA_URL, url).putExtra(BrowserActivity.EXTRA_TRUSTED, trusted)
        ),
        MainThreadTestDispatcher()
    ) { r -> var a: BrowserActivity? = null; r.scenario.onActivity { a = it }; a!! }

    /**
     * signIn is the outer rule, so its before step runs ahead of the activity launch.
     */
    @get:Rule val rules: TestRule = RuleChain.outerRule(signIn).around(compose)

    /**
     * Waits up to ten seconds for any node containing the text, because the screen fills in only
     * after the link check returns.
     */
    private fun waitForText(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test fun safetyScreenChecksTheLinkReportsItAndOpensIt() {
        waitForText("Não encontramos problemas conhecidos")
        compose.onNodeWithText("Denunciar").performClick()
        compose.onNodeWithText("Enviar denúncia").performClick()
        // Asks the server's check endpoint with the user's token until it reports danger for the
        // reported URL.
        compose.waitUntil(10_000) {
            StubSession.get("api/link/check?url=$url", me.token).get("level").asString == "danger"
        }

        compose.onNodeWithText("Abrir").performClick()
        compose.waitForIdle()
        val wv = compose.activity.webView!!
        // The WebView is expected to load the link wrapped in another address, with the original
        // URL percent-encoded as a query parameter, not the bare URL.
        assertEquals("https://linkora.example/go?url=https%3A%2F%2Floja.example.test%2Fpromo", shadowOf(wv).lastLoadedUrl)
    }
}
