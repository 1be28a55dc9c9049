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
/** A job of the business dashboard, in a class of its own so that it runs on a fresh app. */
class BusinessLinkTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val server = FennotroStubServer.shared()
    private val app = ApplicationProvider.getApplicationContext<MainApp>()
    private var bizToken = ""

    @Before
    fun login() {
        System.setProperty("fennotro.server", server.baseUrl())
        bizToken = register("business")
        app.sessionStore.saveToken(bizToken)
    }

    private fun register(type: String): String {
        val n = System.nanoTime().toString().takeLast(9)
        return runBlocking {
            ApiClient.api.register("Loja $n", "loja$n", "loja$n@ex.com", "segredo1", "true", type, "2000-01-01", "12345678000199")
        }.token!!
    }

    private fun buyPlan(product: String) = runBlocking {
        server.markPaid(ApiClient.api.checkout(CheckoutRequest(product, "pix")).order_id!!)
    }

    private fun waitFor(text: String, substring: Boolean = false) =
        rule.waitUntil(15_000) { rule.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

    private fun bizMe() = runBlocking { ApiClient.api.getBusinessMe() }

    @Test
    fun linkIsCopiedAndSharedWithQr() {
        rule.setContent { BusinessScreen(onBack = {}) }
        waitFor("Link do chat da empresa")
        val link = bizMe().link!!
        rule.onNodeWithText("Copiar link").performScrollTo().performClick()
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals(link, clip.getItemAt(0).text.toString())

        rule.onNodeWithText("Compartilhar").performScrollTo().performClick()
        val chooser = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION") val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("image/png", share.type)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith(link))
        @Suppress("DEPRECATION") val uri = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.fennotro.app.provider", uri.authority)
        assertTrue(File(app.cacheDir, "qr_empresa.png").length() > 0)
    }
}
