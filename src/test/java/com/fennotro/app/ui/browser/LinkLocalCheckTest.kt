/*
 * Signs in, opens BrowserActivity on an ftp address whose host is a numeric IP, waits for the
 * warning title and then expects the IP-address reason to appear exactly once.
 */
package com.fennotro.app.ui.browser

import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.fennotro.app.MainThreadTestDispatcher
import com.fennotro.app.ui.StubSession
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith

/** When the server gives no verdict, the safety screen falls back to the local check. */
@RunWith(AndroidJUnit4::class)
class LinkLocalCheckTest {
    private val signIn = object : ExternalResource() {
        override fun before() { StubSession.signIn("Ana") }
    }
    /**
     * No EXTRA_TRUSTED is passed here, and the test waits for the safety screen's warning.
     */
    private val compose = AndroidComposeTestRule(
        ActivityScenarioRule<BrowserActivity>(
            Intent(ApplicationProvider.getApplicationContext(), BrowserActivity::class.java)
                .putExtra(BrowserActivity.EXTRA_URL, "ftp://10.0.0.1/arquivo")
        ),
        MainThreadTestDispatcher()
    ) { r -> var a: BrowserActivity? = null; r.scenario.onActivity { a = it }; a!! }

    /**
     * Sign-in runs before the activity launches.
     */
    @get:Rule val rules: TestRule = RuleChain.outerRule(signIn).around(compose)

    @Test fun refusedRemoteCheckFallsBackToTheLocalVerdict() {
        compose.waitUntil(10_000) {
            compose.onAllNodes(hasText("Atenção antes de abrir")).fetchSemanticsNodes().isNotEmpty()
        }
        // single() fails if the IP reason is shown twice or not at all, so it must be listed
        // exactly once.
        compose.onAllNodes(hasText("O endereço é um número de IP", substring = true)).fetchSemanticsNodes().single()
    }
}
