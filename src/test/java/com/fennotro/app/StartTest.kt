/*
 * Launches MainActivity through ActivityScenario and drives the login, sign-up and update screens
 * by their visible text, with the server URL set before each test. Network replies arrive on other
 * threads, and MainThreadTestDispatcher holds their coroutines until compose.waitUntil or waitText
 * advances the clock. That is why every step that depends on the server waits instead of asserting
 * at once. Each test instance gets a fresh e-mail from System.nanoTime(), and the scenario is
 * closed after every test.
 */
package com.fennotro.app

import android.content.Intent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.fennotro.app.data.api.ApiClient
import com.fennotro.stub.server.FennotroStubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The start jobs, run from MainActivity against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val compose = createEmptyComposeRule(MainThreadTestDispatcher())
    private val app get() = ApplicationProvider.getApplicationContext<MainApp>()
    /**
     * One e-mail per test instance: account and logIn both use it, so the login matches the
     * registered user.
     */
    private val email = "ana${System.nanoTime()}@exemplo.com"

    @Before fun server() {
        System.setProperty("fennotro.server", FennotroStubServer.shared().baseUrl())
    }

    /**
     * Registers the account but does not store the token; tests that need a saved session store it
     * themselves.
     */
    private fun account(): String = runBlocking {
        ApiClient.api.register("Ana Souza", "", email, "segredo1", "true", "personal", "1990-05-01", "").token!!
    }

    /**
     * Nullable because close() runs after every test and must handle the case where no scenario
     * has been assigned.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    @After fun close() { scenario?.close() }

    private fun launch() { scenario = ActivityScenario.launch(Intent(app, MainActivity::class.java)) }

    /**
     * Waits up to 15 s for any node containing the text, so a match inside a longer message
     * counts.
     */
    private fun waitText(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Fields are found by label text combined with the set-text action, so the Entrar button and
     * other plain labels are not matched.
     */
    private fun logIn(password: String) {
        compose.onNode(hasSetTextAction() and hasText("E-mail")).performTextInput(email)
        compose.onNode(hasSetTextAction() and hasText("Senha")).performTextInput(password)
        compose.onNodeWithText("Entrar").performClick()
    }

    @Test fun signedOutStartsOnLogin() {
        launch()
        compose.onNodeWithText("Entrar").assertExists()
        compose.onNodeWithText("Esqueci minha senha").assertExists()
    }

    /**
     * With a stored token, start-up fetches the profile into sessionStore and then leaves the
     * login screen.
     */
    @Test fun savedSessionStartsSignedInAndLoadsProfile() {
        app.sessionStore.saveToken(account())
        launch()
        compose.waitUntil(15_000) { app.sessionStore.user != null }
        assertEquals("Ana Souza", app.sessionStore.user!!.display_name)
        // Done once no node with the text Entrar is left, meaning the login screen is gone.
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("Entrar")).fetchSemanticsNodes().isEmpty() }
    }

    @Test fun loginSavesSessionAndRunsStartup() {
        account()
        launch()
        logIn("segredo1")
        compose.waitUntil(15_000) { app.sessionStore.user != null }
        assertNotNull(app.sessionStore.token)
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("Entrar")).fetchSemanticsNodes().isEmpty() }
    }

    @Test fun newerPublishedReleaseIsOffered() {
        // publishRelease changes shared server state, so the finally block withdraws the release
        // for later tests.
        FennotroStubServer.shared().publishRelease("99.0", "Chamadas mais estáveis")
        try {
            app.sessionStore.saveToken(account())
            launch()
            waitText("Nova versão 99.0")
            compose.onNodeWithText("Chamadas mais estáveis").assertExists()
            // Atualizar starts an activity whose data is the base URL plus apk/fennotro-99.0.apk.
            compose.onNodeWithText("Atualizar").performClick()
            scenario!!.onActivity { assertEquals(FennotroStubServer.shared().baseUrl() + "apk/fennotro-99.0.apk",
                shadowOf(it).nextStartedActivity.dataString) }
        } finally {
            FennotroStubServer.shared().publishRelease(null)
        }
    }

    @Test fun wrongPasswordShowsServerMessage() {
        account()
        launch()
        // A wrong password shows the server's message and leaves no token stored.
        logIn("errada99")
        waitText("E-mail ou senha incorretos")
        assertNull(app.sessionStore.token)
    }

    @Test fun passwordToggleShowsThePassword() {
        launch()
        compose.onNode(hasSetTextAction() and hasText("Senha")).performTextInput("segredo1")
        compose.onNodeWithText("segredo1").assertDoesNotExist()
        // Picks the one clickable node that is neither a text field nor carries any text: the
        // visibility toggle.
        compose.onNode(hasClickAction() and !hasSetTextAction() and !hasText("", substring = true)).performClick()
        compose.onNodeWithText("segredo1").assertExists()
    }

    @Test fun forgotPasswordSendsTheLink() {
        launch()
        compose.onNodeWithText("Esqueci minha senha").performClick()
        // After Esqueci minha senha, a second E-mail field appears; index 1 selects it.
        compose.onAllNodes(hasSetTextAction() and hasText("E-mail"))[1].performTextInput("semarroba")
        compose.onNodeWithText("Enviar link").performClick()
        compose.onNodeWithText("Digite um e-mail válido.").assertExists()
        compose.onAllNodes(hasSetTextAction() and hasText("E-mail"))[1].performTextInput("@exemplo.com")
        compose.onNodeWithText("Enviar link").performClick()
        waitText("enviaremos um link")
    }

    @Test fun signUpSavesSessionAndRunsStartup() {
        launch()
        compose.onNodeWithText("Não tem conta? Criar conta").performClick()
        compose.onNodeWithText("Conta empresarial").performClick()
        // The business account form's only text field takes 14 digits and shows them formatted as
        // 12.345.678/0001-90.
        compose.onNode(hasSetTextAction()).performTextInput("12345678000190")
        compose.onNodeWithText("12.345.678/0001-90").assertExists()
        compose.onNodeWithText("Continuar").performClick()
        compose.onNode(hasSetTextAction() and hasText("Nome de exibição")).performTextInput("Padaria Sol")
        // A nanoTime suffix keeps the username unique on the shared server.
        compose.onNode(hasSetTextAction() and hasText("Nome de usuário")).performTextInput("Padaria Sol ${System.nanoTime() % 100000}")
        compose.onNode(hasSetTextAction() and hasText("E-mail")).performTextInput(email)
        compose.onNode(hasSetTextAction() and hasText("Senha")).performTextInput("segredo1")
        // The form's only toggleable control is switched on before Cadastrar.
        compose.onNode(isToggleable()).performClick()
        compose.onNodeWithText("Cadastrar").performClick()
        compose.waitUntil(15_000) { app.sessionStore.user != null }
        assertEquals("Padaria Sol", app.sessionStore.user!!.display_name)
    }
}
