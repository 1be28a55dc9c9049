package com.fennotro.app.ui.auth

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.LocalDate
import java.time.Period
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * Thin accessors over the register state holders; each reads or writes value only.
 */
internal fun setStep(state: MutableState<Int>, value: Int) { state.value = value }
internal fun getStep(state: MutableState<Int>): Int = state.value
internal fun setAccountType(state: MutableState<String>, value: String) { state.value = value }
internal fun getAccountType(state: MutableState<String>): String = state.value
internal fun setError(state: MutableState<String?>, value: String?) { state.value = value }
internal fun setEmail(state: MutableState<String>, value: String) { state.value = value }
internal fun setPassword(state: MutableState<String>, value: String) { state.value = value }
internal fun setAgreedToTerms(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setBirthDateMillis(state: MutableState<Long?>, value: Long?) { state.value = value }
internal fun setShowDatePicker(state: MutableState<Boolean>, value: Boolean) { state.value = value }
/**
 * Extension forms of the same accessors; they read or set value and nothing more.
 */
internal fun MutableState<String>.writeCnpj(value: String) { this.value = value }
internal fun MutableState<String>.readCnpj(): String = value
internal fun MutableState<String?>.writeError(value: String?) { this.value = value }
internal fun MutableState<Int>.writeStep(value: Int) { this.value = value }
internal fun MutableState<String>.writeDisplayName(value: String) { this.value = value }
internal fun MutableState<String>.writeUsername(value: String) { this.value = value }

/** The picker hands over UTC midnight of the chosen day, so dates are read in UTC. */
private fun utcDate(millis: Long): LocalDate = Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC).toLocalDate()

/** Full years from the birth date to today. */
internal fun calculateAge(millis: Long): Int = Period.between(utcDate(millis), LocalDate.now()).years

/** The birth_date form field. */
internal fun formatBirthDate(millis: Long): String = utcDate(millis).format(DateTimeFormatter.ISO_LOCAL_DATE)

/** The date as the button shows it. */
internal fun formatDateLabel(millis: Long): String = utcDate(millis).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))

/** At most 14 digits, masked as they come in: "12.345.678/0001-90". */
internal fun String.maskCnpj(): String {
    val out = StringBuilder()
    // Non-digits are dropped and digits after the 14th ignored. A separator is added only before a
    // digit at index 2, 5, 8 or 12, so "123" gives "12.3", 13 digits "1234567800019" give
    // "12.345.678/0001-9", and empty input gives "".
    filter { it.isDigit() }.take(14).forEachIndexed { i, c ->
        when (i) { 2, 5 -> out.append('.'); 8 -> out.append('/'); 12 -> out.append('-') }
        out.append(c)
    }
    return out.toString()
}

/**
 * Screen.Register in steps: 0 account type, 1 birth date (personal), -1 under age, 2 CNPJ
 * (business), 3 the account form.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RegisterScreen(
    onBack: () -> Unit,
    saveToken: (String) -> Unit,
    onRegisterSuccess: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Starts at 0, the account-type choice; -1 is the under-age notice.
    val step = remember { mutableStateOf(0) }
    // Stays "personal" until a card is chosen.
    val accountType = remember { mutableStateOf("personal") }
    val birthDateMillis = remember { mutableStateOf<Long?>(null) }
    val showDatePicker = remember { mutableStateOf(false) }
    val cnpj = remember { mutableStateOf("") }
    val displayName = remember { mutableStateOf("") }
    val username = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val agreedToTerms = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val loading = remember { mutableStateOf(false) }
    val passwordVisible = remember { mutableStateOf(false) }
    // Kept outside the dialog, so reopening the picker shows the last selection.
    val datePickerState = rememberDatePickerState()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { StepTitle(step).invoke() },
                navigationIcon = { StepNavigationButton(onBack, step, error, birthDateMillis, accountType).invoke() },
            )
        },
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Any other step value draws only the error line below.
            when (step.value) {
                0 -> {
                    Text("Que tipo de conta você quer criar?", style = MaterialTheme.typography.titleMedium)
                    Spacer(Modifier.height(16.dp))
                    Card(onClick = SelectPersonalAccount(accountType, step), modifier = Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(16.dp)) {
                            Text("Conta pessoal", fontWeight = FontWeight.SemiBold)
                            Text("Para conversar com amigos e família")
                        }
                    }
                    Spacer(Modifier.height(12.dp))
                    Card(onClick = SelectBusinessAccount(accountType, step), modifier = Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(16.dp)) {
                            Text("Conta empresarial", fontWeight = FontWeight.SemiBold)
                            Text("Para empresas com CNPJ")
                        }
                    }
                }
                1 -> {
                    Text("Informe sua data de nascimento. É preciso ter 18 anos ou mais.")
                    Spacer(Modifier.height(16.dp))
                    OutlinedButton(onClick = RegisterOpenDatePicker(showDatePicker), modifier = Modifier.fillMaxWidth()) {
                        BirthDateButtonContent(birthDateMillis)
                    }
                    Spacer(Modifier.height(16.dp))
                    Button(onClick = RegisterBirthDateNext(birthDateMillis, error, step), modifier = Modifier.fillMaxWidth()) { Text("Continuar") }
                }
                -1 -> {
                    Text("Você precisa ter 18 anos ou mais para usar o Fennotro.")
                    Spacer(Modifier.height(16.dp))
                    Button(onClick = RegisterBirthDateReset(step, birthDateMillis, error), modifier = Modifier.fillMaxWidth()) { Text("Tentar novamente") }
                }
                2 -> {
                    OutlinedTextField(
                        value = cnpj.value,
                        onValueChange = CnpjChangeListener(cnpj, error),
                        label = { Text("CNPJ") },
                        placeholder = { Text("00.000.000/0000-00") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Spacer(Modifier.height(16.dp))
                    Button(onClick = CnpjNextAction(cnpj, error, step), modifier = Modifier.fillMaxWidth()) { Text("Continuar") }
                }
                3 -> {
                    // Positional arguments: value, onValueChange, then modifier.
                    OutlinedTextField(displayName.value, DisplayNameChangeListener(displayName, error), Modifier.fillMaxWidth(),
                        label = { Text("Nome de exibição") }, singleLine = true)
                    OutlinedTextField(username.value, UsernameChangeListener(username, error), Modifier.fillMaxWidth(),
                        label = { Text("Nome de usuário") }, singleLine = true)
                    OutlinedTextField(email.value, EmailChangeAction(email, error), Modifier.fillMaxWidth(),
                        label = { Text("E-mail") }, singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email))
                    OutlinedTextField(password.value, PasswordChangeAction(password, error), Modifier.fillMaxWidth(),
                        label = { Text("Senha") }, singleLine = true,
                        visualTransformation = if (passwordVisible.value) VisualTransformation.None else PasswordVisualTransformation(),
                        trailingIcon = {
                            IconButton(onClick = { TogglePasswordVisibility(passwordVisible)() }) { PasswordVisibilityIcon(passwordVisible) }
                        })
                    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                        Checkbox(agreedToTerms.value, AgreedToTermsChange(agreedToTerms, error))
                        Text("Li e aceito os termos de uso")
                    }
                    Spacer(Modifier.height(8.dp))
                    // Disabled while loading, so a second submit cannot start during one in
                    // flight.
                    Button(
                        onClick = RegisterSubmitClick(scope, displayName, error, email, password, agreedToTerms, accountType,
                            birthDateMillis, cnpj, loading, saveToken, onRegisterSuccess, username),
                        enabled = !loading.value,
                        modifier = Modifier.fillMaxWidth().height(48.dp),
                    ) { RegisterButtonLabel(loading) }
                }
                else -> {}
            }
            // Shown under every step, including the under-age notice.
            error.value?.let {
                Spacer(Modifier.height(12.dp))
                Text(it, color = MaterialTheme.colorScheme.error)
            }
        }
    }

    // Drawn outside the Scaffold, on top of whichever step is showing.
    if (showDatePicker.value) {
        DatePickerDialog(
            onDismissRequest = DatePickerDismissAction(showDatePicker),
            confirmButton = { TextButton(onClick = DatePickerConfirmAction(datePickerState, birthDateMillis, showDatePicker)) { Text("OK") } },
            dismissButton = { TextButton(onClick = DatePickerDismissAction(showDatePicker)) { Text("Cancelar") } },
        ) { DatePicker(datePickerState) }
    }
}
