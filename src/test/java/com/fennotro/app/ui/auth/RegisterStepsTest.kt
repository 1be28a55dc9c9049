/*
 * Runs RegisterScreen under a Compose rule on a fixed phone-sized screen. It finds fields by their
 * label text, clicks by visible text and checks the message each validation step shows. The
 * saveToken callback writes into token, so a test can confirm that no account was created. The
 * last test calls RegisterBirthDateNext directly with state holders to pin the age limit at its
 * edge.
 */
package com.fennotro.app.ui.auth

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.fennotro.app.MainThreadTestDispatcher
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The sign-up steps on the real screen; none of these reaches the server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class RegisterStepsTest {
    @get:Rule val compose = createComposeRule(MainThreadTestDispatcher())
    /**
     * Stays null unless the screen hands over a token, so a null here shows that sign-up never
     * finished.
     */
    private var token: String? = null

    private fun show() = compose.setContent { RegisterScreen(onBack = {}, saveToken = { token = it }, onRegisterSuccess = {}) }
    /**
     * Finds an editable node whose text includes the label, which selects a field by its label.
     */
    private fun type(label: String, text: String) = compose.onNode(hasSetTextAction() and hasText(label)).performTextInput(text)
    private fun submitShows(message: String) {
        compose.onNodeWithText("Cadastrar").performClick()
        compose.onNodeWithText(message).assertExists()
    }

    @Test fun businessNeedsFourteenDigitsThenFormChecksRunInOrder() {
        show()
        compose.onNodeWithText("Conta empresarial").performClick()
        // Thirteen digits, one short of the fourteen a CNPJ needs, so Continuar is refused with
        // the CNPJ message.
        type("CNPJ", "1234567800019")
        compose.onNodeWithText("Continuar").performClick()
        compose.onNodeWithText("CNPJ inválido. Informe os 14 dígitos.").assertExists()
        // One more digit makes fourteen, so the next Continuar opens the form step.
        type("CNPJ", "0")
        compose.onNodeWithText("Continuar").performClick()

        // Each submit shows only the first failing check. Fields are filled one at a time to walk
        // through display name, e-mail, password length and terms, in that order.
        submitShows("Informe o nome de exibição")
        type("Nome de exibição", "Padaria Sol")
        submitShows("Informe o e-mail")
        type("E-mail", "sol@exemplo.com")
        // Five characters fail the six-character minimum; adding one more character passes it.
        type("Senha", "12345")
        submitShows("Senha deve ter ao menos 6 caracteres")
        type("Senha", "6")
        submitShows("Você deve aceitar os termos")
        assertNull(token)
    }

    @Test fun underAgeReachesBlockedStepAndRetries() {
        show()
        compose.onNodeWithText("Conta pessoal").performClick()
        compose.onNodeWithText("Continuar").performClick()
        compose.onNodeWithText("Selecione sua data de nascimento").assertExists()
        compose.onNodeWithText("Selecionar data de nascimento").performClick()
        // The picker opens on the current month; today is a birth date of age 0.
        val today = LocalDate.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("MMMM d, yyyy", Locale.US))
        // The day cell is matched by its full date in the US pattern, together with a click
        // action, so nodes that only show the same text are skipped.
        compose.onNode(hasText(today, substring = true) and hasClickAction()).performClick()
        compose.onNodeWithText("OK").performClick()
        compose.onNodeWithText("Continuar").performClick()
        compose.onNodeWithText("Você precisa ter 18 anos ou mais para usar o Fennotro.").assertExists()
        // Retrying returns to the date step instead of leaving the flow.
        compose.onNodeWithText("Tentar novamente").performClick()
        compose.onNodeWithText("Selecionar data de nascimento").assertExists()
    }

    @Test fun eighteenTodayGoesOnAndADayLessIsBlocked() {
        // Midnight UTC on the date eighteen years before today, in epoch milliseconds: a birth
        // date that makes the user exactly eighteen today.
        val eighteen = LocalDate.now().minusYears(18).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
        val step = mutableStateOf(1)
        // RegisterBirthDateNext returns a callback. Invoking it for an adult moves step from 1 to
        // 3.
        RegisterBirthDateNext(mutableStateOf(eighteen), mutableStateOf(null), step)()
        assertEquals(3, step.value)
        // 86,400,000 ms is one day, so the birth date moves a day later and the user is one day
        // short of eighteen; step becomes -1, the blocked step.
        RegisterBirthDateNext(mutableStateOf(eighteen + 86_400_000L), mutableStateOf(null), step)()
        assertEquals(-1, step.value)
    }
}
