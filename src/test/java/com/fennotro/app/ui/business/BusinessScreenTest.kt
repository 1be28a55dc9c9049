/*
 * Drives BusinessScreen under Robolectric against the shared FennotroStubServer and checks that
 * the dashboard's auto-reply form, broadcast sender, catalog editor and link sharing reach the
 * server. Before each test, login points the app at the server and stores the token of a newly
 * registered business account in the session store. From then on, the screen and the test's own
 * ApiClient calls act as that account. Each test composes the screen, waits for labels to appear,
 * acts on nodes found by their text, and reads the result back through getBusinessMe.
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
/** The business dashboard: auto replies, broadcast, catalog and link, against the stand-in server. */
class BusinessScreenTest {
    /**
     * The MainThreadTestDispatcher is given as the coroutine context for the composition's
     * effects.
     */
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>(MainThreadTestDispatcher())
    private val server = FennotroStubServer.shared()
    private val app = ApplicationProvider.getApplicationContext<MainApp>()
    /**
     * Token of the business account made in login. broadcastReachesSubscribers switches the
     * session to another account for one call and then restores this one.
     */
    private var bizToken = ""

    @Before
    fun login() {
        // The fennotro.server property is set before register makes the first ApiClient request,
        // so every request goes to this server's base URL.
        System.setProperty("fennotro.server", server.baseUrl())
        bizToken = register("business")
        // The screen and ApiClient act as whichever account's token the session store holds, which
        // here is the business account.
        app.sessionStore.saveToken(bizToken)
    }

    private fun register(type: String): String {
        // The last nine digits of nanoTime keep the name, username and email distinct across tests
        // that share one server. For example, nanoTime 123456789012345 gives n = 789012345 and the
        // username loja789012345. The token!! fails the test at once if registration returns no
        // token.
        val n = System.nanoTime().toString().takeLast(9)
        return runBlocking {
            ApiClient.api.register("Loja $n", "loja$n", "loja$n@ex.com", "segredo1", "true", type, "2000-01-01", "12345678000199")
        }.token!!
    }

    private fun buyPlan(product: String) = runBlocking {
        // Checks out the product with the "pix" method and has the server mark that order paid, so
        // the current account holds the plan without a payment step.
        server.markPaid(ApiClient.api.checkout(CheckoutRequest(product, "pix")).order_id!!)
    }

    /**
     * Polls for up to 15 s until any node carries the text. With substring false, a node's text
     * must match it whole.
     */
    private fun waitFor(text: String, substring: Boolean = false) =
        rule.waitUntil(15_000) { rule.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

    private fun bizMe() = runBlocking { ApiClient.api.getBusinessMe() }

    @Test
    fun autoReplySavesNormalizedHoursAndDays() {
        rule.setContent { BusinessScreen(onBack = {}) }
        waitFor("Respostas automáticas")
        rule.onNodeWithText("Saudação").performScrollTo().performTextInput("Olá! Já respondemos.")
        rule.onNodeWithText("seg").performScrollTo().performClick()
        rule.onNodeWithText("sáb").performScrollTo().performClick()
        rule.onNodeWithText("Abre").performScrollTo().performTextReplacement("9:05")
        rule.onNodeWithText("Fecha").performTextReplacement("2730")
        rule.onNodeWithText("Salvar respostas").performScrollTo().performClick()
        waitFor("Respostas automáticas salvas")
        // settings!! fails the test if the account has no saved reply settings.
        val s = bizMe().settings!!
        assertEquals("Olá! Já respondemos.", s.greeting)
        assertEquals(BizHours(listOf(2, 3, 4, 5, 6), "09:05", "23:30"), s.hours)
    }

    @Test
    fun broadcastReachesSubscribers() {
        // The business buys the plan before anything else, while the session still holds bizToken.
        buyPlan("biz_basic_30")
        val bizId = runBlocking { ApiClient.api.getMe().user!!.id }
        // The session is switched to a new personal account only for the subscribe call, then back
        // to the business before the screen is composed.
        app.sessionStore.saveToken(register("personal"))
        runBlocking { ApiClient.api.subscribeBusiness(bizId, SubscribeRequest(true)) }
        app.sessionStore.saveToken(bizToken)

        rule.setContent { BusinessScreen(onBack = {}) }
        // The counter starts at one send left today. After the broadcast it must drop to 0, and
        // the banner must name exactly one recipient: the subscriber.
        waitFor("1 envio(s) restante(s) hoje")
        rule.onNodeWithText("Mensagem para os inscritos").performScrollTo().performTextInput("Promoção de bolo hoje!")
        rule.onNodeWithText("Enviar para a lista").performScrollTo().performClick()
        waitFor("Enviando para 1 pessoa(s) 📣")
        waitFor("0 envio(s) restante(s) hoje")
    }

    @Test
    fun catalogItemIsAddedEditedWithImageAndDeleted() {
        buyPlan("biz_basic_30")
        // An 8 by 8 PNG written to the cache directory. The registry below returns it as the
        // picked image.
        val png = File(app.cacheDir, "bolo.png").apply {
            outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        // onLaunch answers at once with the PNG's file URI, whatever contract was launched, so
        // "Escolher imagem" completes without a system picker.
        val picker = object : ActivityResultRegistryOwner {
            override val activityResultRegistry = object : ActivityResultRegistry() {
                override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                    dispatchResult(requestCode, Uri.fromFile(png))
                }
            }
        }
        // Providing the owner through LocalActivityResultRegistryOwner makes the screen's
        // launchers register with this registry.
        rule.setContent { CompositionLocalProvider(LocalActivityResultRegistryOwner provides picker) { BusinessScreen(onBack = {}) } }
        // The header shows the item count over a limit of 10. It goes from 0 to 1 to 0 across add
        // and delete.
        waitFor("Catálogo (0/10)")
        rule.onNodeWithText("Adicionar item").performScrollTo().performClick()
        rule.onNodeWithText("Título").performTextInput("Bolo")
        rule.onNodeWithText("Preço").performTextInput("R$ 20")
        rule.onNodeWithText("Salvar").performClick()
        waitFor("Catálogo (1/10)")

        // Tapping the item opens its editor. The price is left untouched, so it must survive the
        // title change and the image upload.
        rule.onNodeWithText("Bolo").performScrollTo().performClick()
        rule.onNodeWithText("Título").performTextReplacement("Bolo de fubá")
        rule.onNodeWithText("Escolher imagem").performScrollTo().performClick()
        rule.onNodeWithText("Imagem escolhida ✓").assertExists()
        rule.onNodeWithText("Salvar").performClick()
        waitFor("Bolo de fubá")
        // single() fails unless exactly one item exists, so editing must update the item, not add
        // a second one.
        val item = bizMe().catalog.single()
        assertEquals("R$ 20", item.price)
        assertNotNull(item.image_url)

        rule.onNodeWithText("Bolo de fubá").performScrollTo().performClick()
        rule.onNodeWithText("Apagar item").performScrollTo().performClick()
        waitFor("Catálogo (0/10)")
        assertTrue(bizMe().catalog.isEmpty())
    }

    @Test
    fun linkIsCopiedAndSharedWithQr() {
        rule.setContent { BusinessScreen(onBack = {}) }
        waitFor("Link do chat da empresa")
        // The link as the server reports it. Both the clipboard text and the share text are
        // compared against it.
        val link = bizMe().link!!
        rule.onNodeWithText("Copiar link").performScrollTo().performClick()
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals(link, clip.getItemAt(0).text.toString())

        rule.onNodeWithText("Compartilhar").performScrollTo().performClick()
        // Robolectric records started activities. Share must start a chooser that wraps the actual
        // share intent.
        val chooser = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION") val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The share must carry the QR as image/png, text ending with the link, and a stream URI
        // under the com.fennotro.app.provider authority. The PNG itself is written to
        // qr_empresa.png in the cache directory.
        assertEquals("image/png", share.type)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith(link))
        @Suppress("DEPRECATION") val uri = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.fennotro.app.provider", uri.authority)
        assertTrue(File(app.cacheDir, "qr_empresa.png").length() > 0)
    }
}
