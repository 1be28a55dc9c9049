/*
 * Opens BrowserActivity on a trusted URL, which the WebView is expected to load at once. The test
 * then drives the WebView's chrome and view clients through Robolectric shadows, feeding in
 * progress, a title and a page-finished URL that differs from the start. After that, every menu
 * entry is checked against that last URL, and a back press must go into the page history.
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

/** A trusted page (as InAppTab opens it): progress, title, history and the page menu. */
@RunWith(AndroidJUnit4::class)
class BrowserMenuTest {
    private lateinit var me: StubSession.Account
    private val signIn = object : ExternalResource() {
        override fun before() { me = StubSession.signIn("Ana") }
    }
    private val compose = AndroidComposeTestRule(
        ActivityScenarioRule<BrowserActivity>(
            Intent(ApplicationProvider.getApplicationContext(), BrowserActivity::class.java)
                .putExtra(BrowserActivity.EXTRA_URL, "https://pagar.example.test/checkout")
                .putExtra(BrowserActivity.EXTRA_TRUSTED, true)
        ),
        MainThreadTestDispatcher()
    ) { r -> var a: BrowserActivity? = null; r.scenario.onActivity { a = it }; a!! }

    /**
     * Sign-in wraps the activity rule, so the account exists before the page opens.
     */
    @get:Rule val rules: TestRule = RuleChain.outerRule(signIn).around(compose)

    /**
     * Opens the overflow menu by its content description, picks the item and waits for idle, so
     * its effect is in place for the next assertion.
     */
    private fun menu(item: String) {
        compose.onNodeWithContentDescription("Mais opções").performClick()
        compose.onNodeWithText(item).performClick()
        compose.waitForIdle()
    }

    @Test fun pageShowsTitleAndProgressAndMenuActsOnTheShownLink() {
        val activity = compose.activity
        val wv = activity.webView!!
        assertEquals("https://pagar.example.test/checkout", shadowOf(wv).lastLoadedUrl)
        // The client callbacks run on the UI thread, where the activity's state is updated.
        compose.runOnUiThread {
            shadowOf(wv).webChromeClient.onProgressChanged(wv, 40)
            shadowOf(wv).webChromeClient.onReceivedTitle(wv, "Pagamento")
            // With canGoBack set, the back press at the end must step back in the WebView instead
            // of closing the screen.
            shadowOf(wv).setCanGoBack(true)
            // The finished URL differs from the loaded one. Every menu action below must use this
            // shown URL, not the starting one.
            shadowOf(wv).webViewClient.onPageFinished(wv, "https://pagar.example.test/pix")
        }
        compose.onNodeWithText("Pagamento").assertExists()

        menu("Copiar link")
        val cm = activity.getSystemService(ClipboardManager::class.java)
        assertEquals("https://pagar.example.test/pix", cm!!.primaryClip!!.getItemAt(0).text.toString())

        menu("Compartilhar")
        // Compartilhar starts a chooser, and the shared text sits in the intent wrapped under
        // EXTRA_INTENT.
        val chooser = shadowOf(activity).nextStartedActivity
        val shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("https://pagar.example.test/pix", shared.getStringExtra(Intent.EXTRA_TEXT))

        menu("Abrir no navegador do celular")
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        // The view intent's data only has to contain the encoded URL, so the link is carried
        // inside a larger address.
        assertTrue(view.dataString!!.contains(android.net.Uri.encode("https://pagar.example.test/pix")))

        menu("Atualizar")
        // Atualizar must reload the WebView exactly once.
        assertEquals(1, shadowOf(wv).reloadInvocations)

        menu("Denunciar link")
        compose.onNodeWithText("Enviar denúncia").performClick()
        // The report is sent for the shown URL, not the starting one, and the server's verdict for
        // it becomes danger.
        compose.waitUntil(10_000) {
            StubSession.get("api/link/check?url=https://pagar.example.test/pix", me.token).get("level").asString == "danger"
        }

        // Back is pressed through the dispatcher; with history available, it must go back exactly
        // once in the WebView.
        compose.runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() }
        assertEquals(1, shadowOf(wv).goBackInvocations)
    }
}
