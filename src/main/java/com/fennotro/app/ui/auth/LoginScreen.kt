package com.fennotro.app.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fennotro.app.ui.theme.fennotroBlue
import kotlinx.coroutines.launch

/**
 * Thin accessors over the screen's state holders; each reads or writes value and nothing else.
 */
internal fun loginEmail(state: MutableState<String>): String = state.value
internal fun loginPassword(state: MutableState<String>): String = state.value
internal fun setLoginError(state: MutableState<String?>, value: String?) { state.value = value }
internal fun setBanned(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setLoginLoading(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun isPasswordVisible(state: MutableState<Boolean>): Boolean = state.value
internal fun getPasswordVisible(state: MutableState<Boolean>): Boolean = state.value
internal fun setPasswordVisible(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun forgotPasswordEmail(state: MutableState<String>): String = state.value
internal fun setForgotPasswordEmail(state: MutableState<String>, value: String) { state.value = value }
internal fun setForgotPasswordError(state: MutableState<String?>, value: String?) { state.value = value }
internal fun setForgotPasswordSending(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun isForgotPasswordSending(state: MutableState<Boolean>): Boolean = state.value
internal fun setForgotPasswordDone(state: MutableState<String?>, value: String?) { state.value = value }

/** Screen.Login: e-mail and password, the reset-link dialog and the way to sign up. */
@Composable
fun LoginScreen(
    saveToken: (String) -> Unit,
    onLoginSuccess: () -> Unit,
    onRegister: () -> Unit,
) {
    // Scope is tied to the composition; leaving the screen cancels a login still running.
    val scope = rememberCoroutineScope()
    // remember keeps these across recompositions, not across a configuration change.
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val banned = remember { mutableStateOf(false) }
    val loading = remember { mutableStateOf(false) }
    val passwordVisible = remember { mutableStateOf(false) }
    val showForgot = remember { mutableStateOf(false) }
    val forgotEmail = remember { mutableStateOf("") }
    val forgotError = remember { mutableStateOf<String?>(null) }
    val forgotSending = remember { mutableStateOf(false) }
    val forgotDone = remember { mutableStateOf<String?>(null) }

    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("Fennotro", fontSize = 32.sp, fontWeight = FontWeight.Bold, color = fennotroBlue)
            Text("Entre na sua conta", color = MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.height(24.dp))
            OutlinedTextField(
                value = email.value,
                onValueChange = EmailChangeAction(email, error),
                label = { Text("E-mail") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(12.dp))
            OutlinedTextField(
                value = password.value,
                onValueChange = PasswordChangeAction(password, error),
                label = { Text("Senha") },
                singleLine = true,
                visualTransformation = if (passwordVisible.value) VisualTransformation.None else PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                trailingIcon = { PasswordVisibilityToggle(passwordVisible).invoke() },
                modifier = Modifier.fillMaxWidth(),
            )
            // The error line takes up no space while error is null.
            error.value?.let {
                Spacer(Modifier.height(8.dp))
                Text(it, color = MaterialTheme.colorScheme.error)
            }
            if (banned.value) {
                Spacer(Modifier.height(8.dp))
                Text("Esta conta foi suspensa por violar os termos de uso.", color = MaterialTheme.colorScheme.error)
            }
            Spacer(Modifier.height(16.dp))
            // Error and ban notice are cleared before every attempt, so only the new result shows.
            Button(
                onClick = {
                    // performLogin only ever clears loading, so it is raised here.
                    setLoginLoading(loading, true)
                    setLoginError(error, null)
                    setBanned(banned, false)
                    scope.launch { performLogin(email, password, error, banned, loading, saveToken, onLoginSuccess) }
                },
                enabled = !loading.value,
                modifier = Modifier.fillMaxWidth().height(48.dp),
            ) {
                // While loading the button is disabled and shows a spinner, so repeated taps
                // cannot launch a second login.
                if (loading.value) CircularProgressIndicator(Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
                else Text("Entrar", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            }
            TextButton(onClick = { showForgot.value = true }) { Text("Esqueci minha senha", color = fennotroBlue) }
            TextButton(onClick = onRegister) { Text("Não tem conta? Criar conta", color = fennotroBlue) }
        }
    }

    // The dialog sits outside the Surface, drawn over the screen while showForgot is true.
    if (showForgot.value) {
        // Clears the result and the error but keeps the typed e-mail, so reopening shows the form
        // with it.
        val close = {
            showForgot.value = false
            setForgotPasswordDone(forgotDone, null)
            setForgotPasswordError(forgotError, null)
        }
        AlertDialog(
            onDismissRequest = close,
            title = { Text("Recuperar senha") },
            text = {
                Column {
                    // Once done is set the form and the confirm button hide; only Fechar remains.
                    val done = forgotDone.value
                    if (done != null) Text(done)
                    else {
                        Text("Enviaremos um link para redefinir sua senha.")
                        Spacer(Modifier.height(8.dp))
                        OutlinedTextField(
                            value = forgotEmail.value,
                            onValueChange = { ForgotPasswordEmailChange(forgotEmail, forgotError)(it) },
                            label = { Text("E-mail") },
                            singleLine = true,
                        )
                        forgotError.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                    }
                }
            },
            confirmButton = {
                if (forgotDone.value == null) {
                    // Off while forgotSending is true.
                    TextButton(
                        onClick = { ForgotPasswordSubmit(scope, forgotEmail, forgotError, forgotSending, forgotDone)() },
                        enabled = !isForgotPasswordSending(forgotSending),
                    ) { ForgotPasswordButtonContent(forgotSending) }
                }
            },
            dismissButton = { TextButton(onClick = close) { Text("Fechar") } },
        )
    }
}
