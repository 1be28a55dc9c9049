/*
 * Renders `Composer` and drives it through its visible controls: the text field, the "➤" send
 * button, the "+" attach menu and the "🎤" recorder. Callbacks write into local variables or lists,
 * which the test asserts on after each tap. Mention suggestions are computed inside the
 * composition from a state `q` that mirrors the latest query. The attach and recording tests wrap
 * the composer in `WithResults`, whose lambda decides the answer each activity-result request
 * gets.
 */
package com.fennotro.app.ui.components

import android.net.Uri
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.fennotro.app.MainApp
import com.fennotro.app.MainThreadTestDispatcher
import com.fennotro.app.data.api.GroupMember
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The composer's screen: text with typing and mentions, the attach menu, and the voice recorder. */
@RunWith(RobolectricTestRunner::class)
class ComposerTest {
    @get:Rule val compose = createComposeRule(MainThreadTestDispatcher())
    private val app get() = ApplicationProvider.getApplicationContext<MainApp>()

    @Test fun sendsTrimmedTextWithTypingAndMention() {
        val members = listOf(GroupMember(2, "Joana Lima", null, "member"))
        var sent: String? = null
        // Starts as "-" rather than null, so a later null shows that the callback cleared the
        // query rather than never firing.
        var query: String? = "-"
        var typing = 0
        compose.setContent {
            // Holds the latest query so the suggestions recompute. Each suggestion is a member
            // name with spaces removed that starts with the query, ignoring case, so "jo" matches
            // "JoanaLima".
            val q = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf<String?>(null) }
            Composer(
                onSend = { sent = it },
                onImageClick = {},
                onTyping = { typing++ },
                mentionSuggestions = q.value?.let { s -> members.filter { it.display_name.replace(" ", "").startsWith(s, ignoreCase = true) } } ?: emptyList(),
                onMentionQuery = { query = it; q.value = it },
            )
        }
        // A tap on the empty field sends nothing.
        compose.onNodeWithText("➤").performClick()
        assertNull(sent)
        // The leading spaces are there so the sent value shows that the text is trimmed.
        compose.onNode(hasSetTextAction()).performTextInput("  oi @jo")
        compose.waitForIdle()
        assertEquals("jo", query)
        assertTrue(typing > 0)
        // The suggestion shows as "@" plus the spaceless name, and tapping it completes the
        // mention in the field.
        compose.onNodeWithText("@JoanaLima").performClick()
        assertNull(query)
        compose.onNodeWithText("➤").performClick()
        // After completion the field holds "  oi @JoanaLima ", and trimming both ends gives the
        // sent value.
        assertEquals("oi @JoanaLima", sent)
        compose.onNodeWithText("oi @JoanaLima", substring = true).assertDoesNotExist()
        // The field is cleared, so a second tap sends no duplicate.
        sent = null
        compose.onNodeWithText("➤").performClick()
        assertNull(sent)
    }

    @Test fun attachMenuEntriesReachTheirCallbacks() {
        // Writes a real file in the cache dir; its Uri is what every faked picker returns.
        val picked = Uri.fromFile(File(app.cacheDir, "arquivo.pdf").apply { writeText("%PDF") })
        val reached = mutableListOf<String>()
        compose.setContent {
            // The lambda ignores both of its arguments and always returns `picked`, so each picker
            // launched from the menu yields that Uri.
            WithResults({ _, _ -> picked }) {
                Composer(
                    onSend = {}, onImageClick = { reached += "imagem" }, onCameraClick = { reached += "camera" }, onVideoClick = { reached += "video" },
                    onAudioSend = {}, onDocumentSend = { reached += "documento:$it" }, onMusicPick = { reached += "musica:$it" }, onPollClick = { reached += "enquete" },
                )
            }
        }
        // The menu is reopened before each entry, because choosing an entry closes it.
        for (item in listOf("Câmera", "Imagem", "Vídeo", "Documento", "Áudio", "Enquete")) {
            compose.onNodeWithText("+").performClick()
            compose.onNodeWithText(item).performClick()
        }
        // "Documento" reaches `onDocumentSend` and "Áudio" reaches `onMusicPick`, both with the
        // picked Uri. The list order follows the order of the taps.
        assertEquals(listOf("camera", "imagem", "video", "documento:$picked", "musica:$picked", "enquete"), reached)
        // The menu is closed after the last choice.
        compose.onNodeWithText("Enquete").assertDoesNotExist()
    }

    @Test fun oneToOneChatHasNoPollEntry() {
        // Without `onPollClick` the menu has no "Enquete" entry.
        compose.setContent { Composer(onSend = {}, onImageClick = {}) }
        compose.onNodeWithText("+").performClick()
        compose.onNodeWithText("Imagem").assertExists()
        compose.onNodeWithText("Enquete").assertDoesNotExist()
    }

    @Test fun recordsAndCancelsVoiceMessages() {
        val handed = mutableListOf<File>()
        var signals = 0
        compose.setContent {
            // Answers true only to a permission request, so recording gets its microphone
            // permission.
            WithResults({ contract, _ -> contract is ActivityResultContracts.RequestPermission }) {
                Composer(onSend = {}, onImageClick = {}, onAudioSend = { handed += it }, onRecording = { signals++ })
            }
        }
        compose.onNodeWithText("🎤").performClick()
        compose.onNodeWithText("Pausar").performClick()
        compose.onNodeWithText("Continuar").performClick()
        // `onRecording` fires at least once across start, pause and resume.
        assertTrue(signals >= 1)
        // "✓" hands over exactly one file, in the cache dir with an .m4a name.
        compose.onNodeWithText("✓").performClick()
        val recording = handed.single()
        assertTrue(recording.parentFile == app.cacheDir && recording.name.endsWith(".m4a"))

        compose.onNodeWithText("🎤").performClick()
        compose.onNodeWithText("Pausar").assertExists()
        // "✕" cancels: the composer returns to the mic button, and no second file reaches
        // `onAudioSend`.
        compose.onNodeWithText("✕").performClick()
        compose.onNodeWithText("🎤").assertExists()
        assertEquals(1, handed.size)
    }
}
