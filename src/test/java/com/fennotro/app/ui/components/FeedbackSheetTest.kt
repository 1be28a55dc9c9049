/*
 * Renders `FeedbackSheet` against the test server and checks three things: the greeting built from
 * `userName`, the success message after a bug report, and the message shown when the server
 * refuses because of too many sends. The `@Before` hook runs before each test, and each test then
 * picks its account before composing.
 */
package com.fennotro.app.ui.components

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.fennotro.app.MainThreadTestDispatcher
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Sending feedback, and the server's refusal shown in the user's words. */
@RunWith(RobolectricTestRunner::class)
class FeedbackSheetTest {
    @get:Rule val compose = createComposeRule(MainThreadTestDispatcher())

    @Before fun server() = TestServer.use()

    /**
     * Polls up to 10 s for any node whose text contains `text`, because the server's reply arrives
     * asynchronously.
     */
    private fun waitText(text: String) = compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    @Test fun sendsABugReport() {
        TestServer.account("Ana Souza")
        compose.setContent { FeedbackSheet(userName = "Ana Souza", onBack = {}) }
        // The greeting uses only the first word of `userName`.
        compose.onNodeWithText("Oi, Ana! 👋").assertExists()
        compose.onNodeWithText("Relatar problema").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("O áudio não toca no fone.")
        compose.onNodeWithText("Enviar feedback").performClick()
        waitText("Valeu, Ana!")
        compose.onNodeWithText("Recebemos seu relato", substring = true).assertExists()
    }

    @Test fun tooManySendsShowTheWaitMessage() {
        TestServer.account("Ana Souza")
        // Five earlier sends from the same account go through `FeedbackRepo` directly, so the
        // sheet's next send is refused.
        kotlinx.coroutines.runBlocking { repeat(5) { FeedbackRepo.sendFeedback("Ana", false, "Sugestão número $it") } }
        compose.setContent { FeedbackSheet(userName = null, onBack = {}) }
        // A null `userName` falls back to "você" in the greeting.
        compose.onNodeWithText("Oi, você! 👋").assertExists()
        compose.onNode(hasSetTextAction()).performTextInput("Mais uma ideia boa")
        compose.onNodeWithText("Enviar feedback").performClick()
        waitText("Muitos envios seguidos. Aguarde alguns minutos.")
    }
}
