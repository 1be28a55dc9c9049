/*
 * Tests StoriesScreen, StoryViewerScreen and StoryCaptionOverlay, plus the helpers parseStoryPoll,
 * renderPollStory and formatStoryTime. Accounts, messages and stories are set up with raw OkHttp
 * calls to the shared FennotroStubServer, authenticated by a sid cookie. login only stores the
 * token the app uses. Results are checked by reading the server's stories and reports directly. A
 * typical test registers two accounts, links them by a message, posts a story as one and renders a
 * screen as the other.
 */
package com.fennotro.app.ui.stories

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.compose.runtime.mutableStateOf
import com.fennotro.app.MainApp
import com.fennotro.app.MainThreadTestDispatcher
import com.fennotro.app.data.e2e.E2E
import com.fennotro.app.data.model.User
import com.fennotro.stub.server.FennotroStubServer
import com.google.gson.JsonParser
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The opt-in covers waitUntilAtLeastOneExists, which waitFor and one test use.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class StoriesTest {
    @get:Rule val rule = createComposeRule(MainThreadTestDispatcher())
    private val app = ApplicationProvider.getApplicationContext<MainApp>()
    private val server = FennotroStubServer.shared()
    private val http = OkHttpClient()

    private class Acc(val id: Int, val name: String, val token: String)

    @Before
    fun setUp() { System.setProperty("fennotro.server", server.baseUrl()) }

    /**
     * The token is sent as the sid cookie when given. A body turns the request into a POST,
     * otherwise it is a GET. The response body is returned as a string whatever the status.
     */
    private fun call(token: String?, path: String, body: RequestBody? = null): String {
        val b = Request.Builder().url(server.baseUrl() + path)
        token?.let { b.header("Cookie", "sid=$it") }
        body?.let { b.post(it) }
        return http.newCall(b.build()).execute().use { it.body!!.string() }
    }

    private fun json(s: String) = s.toRequestBody("application/json".toMediaType())

    private fun register(name: String): Acc {
        val mail = "${UUID.randomUUID()}@t.example"
        // The token comes from the register reply; the id is then read from api/me using that
        // token.
        val token = JsonParser.parseString(call(null, "api/auth/register",
            json("""{"display_name":"$name","email":"$mail","password":"segredo1","agree":"true"}"""))).asJsonObject["token"].asString
        val id = JsonParser.parseString(call(token, "api/me")).asJsonObject["user"].asJsonObject["id"].asInt
        return Acc(id, name, token)
    }

    /** [from] writes to [to], so each sees the other among its conversations. */
    private fun talk(from: Acc, to: Acc) = call(from.token, "api/pv/${to.id}/send", json("""{"content":"oi"}"""))

    private fun postStory(who: Acc, caption: String? = null): Int {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("image", "s.png", ByteArray(64).toRequestBody("image/png".toMediaType()))
            .apply { caption?.let { addFormDataPart("caption", it) } }.build()
        return JsonParser.parseString(call(who.token, "api/stories/upload", body)).asJsonObject["story"].asJsonObject["id"].asInt
    }

    /**
     * Only the token goes into the session; the returned User carries just id and name, which is
     * all the screens get.
     */
    private fun login(a: Acc): User { app.sessionStore.saveToken(a.token); return User(a.id, a.name) }

    private fun waitFor(text: String, ms: Long = 10_000) = rule.waitUntilAtLeastOneExists(hasText(text, substring = true), ms)

    /**
     * Reads the author's active stories under the server's lock, since the app's requests may be
     * touching the same state.
     */
    private fun storiesOf(a: Acc) = synchronized(server) { server.stories.active(a.id, server.accounts.get(a.id)!!) }

    @Test
    fun friendsStoryIsWatchedCountedOnceAndAnswered() {
        val me = register("Ana"); val bia = register("Bia Story")
        // bia writes to me, so she is among my conversations and her story tile is shown.
        talk(bia, me)
        val sid = postStory(bia, "Bom dia")
        val user = login(me)
        rule.setContent { StoriesScreen(user, me.id) }
        waitFor("Bia Story")
        rule.onNodeWithText("Bia Story").performClick()
        waitFor("Bom dia")
        // Views are keyed by viewer id, so a key set of exactly {me.id} shows that opening the
        // story counted once.
        rule.waitUntil(10_000) { storiesOf(bia).first { it.id == sid }.views.isNotEmpty() }
        assertEquals(setOf(me.id), storiesOf(bia).first { it.id == sid }.views.keys)

        rule.onNodeWithText("Responder…").performTextInput("Que lindo")
        rule.onNodeWithContentDescription("Enviar").performClick()
        waitFor("Resposta enviada")
        val sent = call(bia.token, "api/pv/${me.id}/messages")
        assertTrue(sent, sent.contains("Que lindo"))
    }

    @Test
    fun ownerOpensOwnTileAndSeesWhoViewed() {
        val me = register("Caio"); val dani = register("Dani Viewer")
        val sid = postStory(me)
        // dani views the story through a form-encoded POST before the owner opens the app.
        call(dani.token, "api/stories/view", "story_id=$sid".toRequestBody("application/x-www-form-urlencoded".toMediaType()))
        val user = login(me)
        rule.setContent { StoriesScreen(user, me.id) }
        waitFor("Seus stories")
        rule.onNodeWithText("Seus stories").performClick()
        rule.waitUntilAtLeastOneExists(hasContentDescription("Visualizações"), 10_000)
        rule.onNodeWithContentDescription("Visualizações").performClick()
        waitFor("Dani Viewer")
        rule.onNodeWithText("Visualizações (1)").assertExists()
    }

    @Test
    fun textStoryWithMentionIsPublishedAndTheGridReloads() {
        val me = register("Edu"); val fred = register("fred")
        val user = login(me)
        rule.setContent { StoriesScreen(user, me.id) }
        waitFor("Adicionar story")
        // Before anything is posted there is no own tile, only "Adicionar story".
        rule.onNodeWithText("Seus stories").assertDoesNotExist()
        rule.onNodeWithText("Adicionar story").performClick()
        waitFor("Escreva algo")
        rule.onNodeWithText("Escreva algo (use @ para mencionar)").performTextInput("Olá @fred")
        rule.onNodeWithText("Publicar").performScrollTo().performClick()
        waitFor("Seus stories", 20_000)
        // "@fred" in the text must be stored as fred's id in the story's mentions.
        assertEquals(listOf(fred.id), storiesOf(me).single().mentions)
    }

    @Test
    fun pollStoryPublishedFromTheAppIsVotedAndCounted() {
        val me = register("Nina"); val olga = register("Olga")
        talk(olga, me)
        login(olga)
        // ensurePublished runs while Olga's token is stored, before the session switches to me.
        E2E.ensurePublished()
        val user = login(me)
        val voting = mutableStateOf(false)
        // Flipping voting swaps the content between the grid and the viewer on Nina's stories
        // without calling setContent again.
        rule.setContent { if (voting.value) StoryViewerScreen(me.id, "Nina", null, onClose = {}) else StoriesScreen(user, me.id) }
        waitFor("Adicionar story")
        rule.onNodeWithText("Adicionar story").performClick()
        waitFor("Enquete")
        rule.onNodeWithText("Enquete").performClick()
        rule.onNodeWithText("Pergunta").performTextInput("Café ou chá?")
        rule.onNodeWithText("Opção 1").performTextInput("Café")
        rule.onNodeWithText("Opção 2").performTextInput("Chá")
        rule.onNodeWithText("Publicar enquete").performScrollTo().performClick()
        waitFor("Seus stories", 20_000)
        // Olga votes for Chá at count 0; the viewer then lists her as "Olga: Chá".
        login(olga)
        voting.value = true
        waitFor("Café ou chá?")
        rule.onNodeWithText("Chá · 0").performClick()
        waitFor("Olga: Chá")
        // Back as the owner, the own tile must show the vote counted as "Chá · 1".
        login(me)
        voting.value = false
        waitFor("Seus stories")
        rule.onNodeWithText("Seus stories").performClick()
        waitFor("Chá · 1")
    }

    @Test
    fun pollStoryOpenedOnRequestTakesVotesAndShowsVoters() {
        val me = register("Gil"); val hana = register("Hana")
        // A caption in the poll format turns this image story into the poll shown below.
        postStory(hana, "\u0002poll\u0002Praia ou serra?\u0002Praia\u0002Serra")
        val user = login(me)
        var opened = false
        // The Triple asks the screen to open Hana's stories directly; onStoryOpened must fire for
        // that.
        rule.setContent { StoriesScreen(user, me.id, Triple(hana.id, "Hana", ""), onStoryOpened = { opened = true }) }
        waitFor("Praia ou serra?")
        assertTrue(opened)
        rule.onNodeWithText("Serra · 0").performClick()
        waitFor("Gil: Serra")
        rule.onNodeWithText("Serra · 1").assertExists()
    }

    @Test
    fun storyIsReportedWithTheChosenReason() {
        val me = register("Ivo"); val jade = register("Jade")
        val sid = postStory(jade, "Oferta")
        login(me)
        rule.setContent { StoryViewerScreen(jade.id, "Jade", null, onClose = {}) }
        waitFor("Oferta")
        rule.onNodeWithContentDescription("Denunciar").performClick()
        rule.onNodeWithText("Nudez").performClick()
        rule.onNodeWithText("Enviar").performClick()
        waitFor("Denúncia enviada")
        val r = server.misc.reports.last()
        // The report stores ref_id as a Long, and the reason chosen as "Nudez" is stored as
        // "nudity", with the reporter's id under by.
        assertEquals(listOf("story", sid.toLong(), "nudity", me.id), listOf(r["kind"], r["ref_id"], r["reason"], r["by"]))
    }

    @Test
    fun cameraPhotoIsPublishedWithCaptionAndMention() {
        val me = register("Lia"); val mel = register("mel")
        login(me)
        var published = false
        val photo = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888)
        // The bitmap is passed in directly as the photo; the test only checks that publishing is
        // reported back.
        rule.setContent { StoryCaptionOverlay(null, photo, "image/jpeg", {}, { published = true }) }
        rule.onNodeWithText("Adicione uma legenda…").performTextInput("Praia com @mel")
        rule.onNodeWithText("Publicar").performClick()
        rule.waitUntil(10_000) { published }
        assertEquals(listOf(mel.id), storiesOf(me).single().mentions)
    }

    @Test
    fun pollCaptionIsReadOnlyFromThePollFormat() {
        assertEquals(StoryPoll("Q?", listOf("A", "B")), parseStoryPoll("\u0002poll\u0002Q?\u0002A\u0002B"))
        assertNull(parseStoryPoll("poll\u0002Q?\u0002A"))
        assertNull(parseStoryPoll("\u0002call\u0002voice"))
        assertNull(parseStoryPoll("Bom dia"))
    }

    /**
     * NATIVE graphics mode makes renderPollStory draw real pixels that can be inspected.
     */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun pollPictureKeepsQuestionAndOptionsInItsUpperHalfClearOfTheVotePanel() {
        val png = renderPollStory("Onde fazemos o churrasco de sábado?", listOf("Praça Verde", "Terraço do prédio", "Sítio do tio", "Clube da vila"))
        val bmp = BitmapFactory.decodeByteArray(png, 0, png.size)
        val pixels = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
        // The last pixel, the bottom-right corner, is taken as the background colour.
        val background = pixels.last()
        // Pixels are row-major, so the first width*height/2 entries are the top half of the rows;
        // for width 4 and height 6, half is 12, covering rows 0 to 2.
        val half = bmp.width * bmp.height / 2
        assertTrue((0 until half).any { pixels[it] != background })
        assertTrue((half until pixels.size).all { pixels[it] == background })
    }

    @Test
    fun storyTimeShowsMinutesHoursOrTheDate() {
        val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
        fun ago(ms: Long) = fmt.format(Date(System.currentTimeMillis() - ms))
        // The extra 5 seconds and 1 minute keep the age past the boundary, giving "5m" and "3h". A
        // story three days old shows its date as dd/MM instead.
        assertEquals("5m", formatStoryTime(ago(5 * 60_000L + 5_000)))
        assertEquals("3h", formatStoryTime(ago(3 * 3_600_000L + 60_000)))
        val old = Date(System.currentTimeMillis() - 3 * 86_400_000L)
        assertEquals(SimpleDateFormat("dd/MM", Locale.getDefault()).format(old), formatStoryTime(fmt.format(old)))
    }
}
