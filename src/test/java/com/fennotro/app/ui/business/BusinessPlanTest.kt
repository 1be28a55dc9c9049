/*
 * Registers a fresh business account through ApiClient on the shared FennotroStubServer, signs the
 * app in with its token and renders BusinessScreen to buy the Pro plan with Pix. The test reads
 * the order number out of the shown Pix code. It checks that time passing with the order unpaid
 * leaves no plan and a catalog limit of zero. It then marks the order paid on the server and waits
 * for the screen to show the active plan and the Pro catalog size.
 */
package com.fennotro.app.ui.business

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.core.app.ActivityOptionsCompat
import androidx.test.core.app.ApplicationProvider
import com.fennotro.app.MainApp
import com.fennotro.app.MainThreadTestDispatcher
import com.fennotro.app.data.api.ApiClient
import com.fennotro.app.data.api.BizHours
import com.fennotro.app.data.api.CheckoutRequest
import com.fennotro.app.data.api.SubscribeRequest
import com.fennotro.stub.server.FennotroStubServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
/** Buying a plan from the dashboard; in a class of its own: after another dashboard test in the same class its first load is often never shown. */
class BusinessPlanTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>(MainThreadTestDispatcher())
    private val server = FennotroStubServer.shared()
    private val app = ApplicationProvider.getApplicationContext<MainApp>()
    private var bizToken = ""

    @Before
    fun login() {
        // Points the app at the shared server before the first request of each test.
        System.setProperty("fennotro.server", server.baseUrl())
        bizToken = register("business")
        app.sessionStore.saveToken(bizToken)
    }

    private fun register(type: String): String {
        // The last nine digits of the nanosecond clock make the name, handle and e-mail distinct
        // on the shared server, which keeps state from earlier registrations.
        val n = System.nanoTime().toString().takeLast(9)
        return runBlocking {
            ApiClient.api.register("Loja $n", "loja$n", "loja$n@ex.com", "segredo1", "true", type, "2000-01-01", "12345678000199")
        }.token!!
    }

    private fun buyPlan(product: String) = runBlocking {
        server.markPaid(ApiClient.api.checkout(CheckoutRequest(product, "pix")).order_id!!)
    }

    /**
     * Waits up to fifteen seconds for the text, because the dashboard loads from the server.
     */
    private fun waitFor(text: String, substring: Boolean = false) =
        rule.waitUntil(15_000) { rule.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

    private fun bizMe() = runBlocking { ApiClient.api.getBusinessMe() }

    @Test
    fun unpaidPlanOrderKeepsCatalogLocked() {
        rule.setContent { BusinessScreen(onBack = {}) }
        // The plan list has loaded once the basic plan's label appears.
        waitFor("Empresa Básico 30 dias", substring = true)
        rule.onNodeWithText("Nenhum plano ativo").assertExists()
        rule.onNodeWithText("Pro").performClick()
        waitFor("Empresa Pro 30 dias", substring = true)
        rule.onNodeWithText("Pagar com Pix").performScrollTo().performClick()
        waitFor("PIX-FENNOTRO-", substring = true)
        // The full text of the node that shows the Pix code.
        val code = rule.onNode(hasText("PIX-FENNOTRO-", substring = true)).fetchSemanticsNode()
            .config[SemanticsProperties.Text].first().text

        // Seven seconds of the test clock pass with the order unpaid. The server must still report
        // no plan and a zero catalog limit, and the screen must still say that none is active.
        rule.mainClock.advanceTimeBy(7_000)
        rule.waitForIdle()
        assertNull(bizMe().plan)
        rule.onNodeWithText("Nenhum plano ativo").assertExists()
        assertEquals(0, bizMe().catalog_limit)

        // The order id is the third dash-separated part of the code: for example, PIX-FENNOTRO-42
        // splits into PIX, FENNOTRO and 42, so [2] is 42.
        server.markPaid(code.split("-")[2].toLong())
        // Another 3.5 seconds of the test clock after payment; the screen must then show the
        // active Pro plan and a catalog count of 0 out of 50.
        rule.mainClock.advanceTimeBy(3_500)
        waitFor("Plano Pro ativo até", substring = true)
        waitFor("Catálogo (0/50)")
    }
}
