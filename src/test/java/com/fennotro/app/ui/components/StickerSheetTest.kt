/*
 * Drives StickerSheet against the shared test server with a freshly registered account per test,
 * and checks both the sheet's semantics tree and the server's sticker list read through ApiClient.
 * Photos are drawn in memory as bitmaps. They are either uploaded directly as PNG bytes or written
 * to the cache dir, where WithResults hands their file uri to the sheet as a picker result. The
 * @Before step must run before any API call so that ApiClient and Coil reach this test's server.
 */
package com.fennotro.app.ui.components

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.fennotro.app.MainApp
import com.fennotro.app.data.api.ApiClient
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Stickers: pick one; make one from a photo with text; delete one. */
@RunWith(RobolectricTestRunner::class)
class StickerSheetTest {
    @get:Rule val compose = createComposeRule()
    /**
     * A getter rather than a stored value, because Robolectric gives each test a new application
     * and this must resolve the current one.
     */
    private val app get() = ApplicationProvider.getApplicationContext<MainApp>()

    /**
     * Sets the fennotro.server property and resets Coil's loader before every test.
     */
    @Before fun server() = TestServer.use()

    /** A photo: a red square on a plain white background. */
    private fun photo(): ByteArray {
        // The red square spans 20..44 on a 64-pixel canvas, so it is 24 px wide with a 20 px white
        // margin on each side.
        val b = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)
        Canvas(b).apply { drawColor(Color.WHITE); drawRect(20f, 20f, 44f, 44f, Paint().apply { color = Color.RED }) }
        return ByteArrayOutputStream().also { b.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    }

    /** A full-resolution camera photo: the same red square, on a large white background. */
    private fun cameraPhoto(): File {
        // The square spans 1200..1800 by 800..1200, so a 600×400 block sits centred in the
        // 3000×2000 frame.
        val b = Bitmap.createBitmap(3000, 2000, Bitmap.Config.ARGB_8888)
        Canvas(b).apply { drawColor(Color.WHITE); drawRect(1200f, 800f, 1800f, 1200f, Paint().apply { color = Color.RED }) }
        // Writes to the same cacheDir/camera.jpg path each time, replacing any earlier file.
        return File(app.cacheDir, "camera.jpg").apply { outputStream().use { b.compress(Bitmap.CompressFormat.JPEG, 90, it) } }
    }

    /**
     * A null list counts as empty, so size checks inside waitUntil work before any sticker exists.
     */
    private fun stickers() = runBlocking { ApiClient.api.getStickers().stickers ?: emptyList() }

    @Test fun picksASticker() {
        // Each call registers a new email built from nanoTime, so the sticker list starts empty
        // for this account.
        TestServer.account("Ana Souza")
        // The upload happens before composition, so the sheet's first load already returns it;
        // single() below fails unless exactly one sticker exists.
        runBlocking { ApiClient.api.uploadSticker(MultipartBody.Part.createFormData("image", "s.png", photo().toRequestBody("image/png".toMediaType()))) }
        val mine = stickers().single()
        var closed = false
        var picked: String? = null
        compose.setContent { StickerSheet(onDismiss = { closed = true }, onStickerSelected = { picked = it }) }
        // The sheet loads asynchronously, so the test waits for the thumbnail before clicking it.
        compose.waitUntil(10_000) { compose.onAllNodes(hasContentDescription("Figurinha")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Figurinha").performClick()
        // A single click must both dismiss the sheet and report the sticker's server url.
        assertTrue(closed)
        assertEquals(mine.url, picked)
    }

    @Test fun createsAStickerWithTextFromAPhotoThenDeletesIt() {
        TestServer.account("Ana Souza")
        val file = File(app.cacheDir, "foto.png").apply { writeBytes(photo()) }
        // Every launch is answered with the file uri, whatever the contract or input.
        compose.setContent { WithResults({ _, _ -> Uri.fromFile(file) }) { StickerSheet(onDismiss = {}, onStickerSelected = {}) } }
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Nenhuma figurinha ainda")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Nova figurinha").performClick()
        compose.onNodeWithText("Editor de Figurinha").assertExists()
        // onNode fails if more than one editable field matches, so the editor must show exactly
        // one.
        compose.onNode(hasSetTextAction()).performTextInput("Oi!")
        compose.waitUntil(10_000) { compose.onAllNodes(hasContentDescription("Preview da figurinha")).fetchSemanticsNodes().isNotEmpty() }
        // Its action, not a touch: the editor is taller than the test screen.
        compose.onNodeWithText("Criar figurinha").performSemanticsAction(SemanticsActions.OnClick)
        // The server list is checked before the UI so the delete button found next belongs to the
        // created sticker.
        compose.waitUntil(10_000) { stickers().size == 1 }
        compose.waitUntil(10_000) { compose.onAllNodes(hasContentDescription("Apagar figurinha")).fetchSemanticsNodes().isNotEmpty() }
        val made = stickers().single()
        // fullUrl resolves the stored url against the server, and a separate OkHttpClient
        // downloads the image bytes.
        val png = runBlocking { okhttp3.OkHttpClient().newCall(okhttp3.Request.Builder().url(com.fennotro.app.util.fullUrl(made.url)!!).build()).execute().body!!.bytes() }
        // Checks only that the body is longer than 8 bytes and that its second byte is the letter
        // P.
        assertTrue("a PNG", png.size > 8 && png[1] == 'P'.code.toByte())
        compose.onNodeWithContentDescription("Apagar figurinha").performClick()
        compose.waitUntil(10_000) { stickers().isEmpty() }
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Nenhuma figurinha ainda")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun editorShowsProgressOnACameraPhotoAndClosingItShowsTheGrid() {
        TestServer.account("Ana Souza")
        val file = cameraPhoto()
        compose.setContent { WithResults({ _, _ -> Uri.fromFile(file) }) { StickerSheet(onDismiss = {}, onStickerSelected = {}) } }
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Nenhuma figurinha ainda")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Nova figurinha").performClick()
        // The background is removed off the main thread: the screen draws its progress meanwhile.
        compose.onNodeWithText("Removendo fundo...").assertExists()
        // A longer timeout than elsewhere, because processing the 3000×2000 image takes longer.
        compose.waitUntil(30_000) { compose.onAllNodes(hasContentDescription("Preview da figurinha")).fetchSemanticsNodes().isNotEmpty() }
        // Closing the editor (here the scrim) brings back the grid, not a hidden sheet.
        compose.onNodeWithContentDescription("Close sheet").performSemanticsAction(SemanticsActions.OnClick)
        compose.onNodeWithText("Nenhuma figurinha ainda").assertIsDisplayed()
        compose.onNodeWithText("Editor de Figurinha").assertDoesNotExist()
    }
}
