/*
 * Validates the registration form held in shared Compose state, then sends it to the register
 * endpoint on the given coroutine scope. A success stores the returned token and calls
 * onRegisterSuccess. Each failure path writes a message to error, and loading stays true for the
 * length of the request.
 */
package com.fennotro.app.ui.auth

import androidx.compose.runtime.MutableState
import com.fennotro.app.data.api.ApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import retrofit2.HttpException

internal class RegisterSubmitClick(
    private val scope: CoroutineScope,
    private val displayName: MutableState<String>,
    private val error: MutableState<String?>,
    private val email: MutableState<String>,
    private val password: MutableState<String>,
    private val agreedToTerms: MutableState<Boolean>,
    private val accountType: MutableState<String>,
    private val birthDateMillis: MutableState<Long?>,
    private val cnpj: MutableState<String>,
    private val loading: MutableState<Boolean>,
    private val saveToken: (String) -> Unit,
    private val onRegisterSuccess: () -> Unit,
    private val username: MutableState<String>,
) : () -> Unit {
    override fun invoke(): Unit {
                    // Checks run in order. The first failure sets its message and returns before
                    // loading is set, so a five-character password stops at the length check.
                    if (displayName.value.isBlank()) {
                        error.value = "Informe o nome de exibição"
                        return
                    }
                    if (email.value.isBlank()) {
                        error.value = "Informe o e-mail"
                        return
                    }
                    if (password.value.length < 6) {
                        error.value = "Senha deve ter ao menos 6 caracteres"
                        return
                    }
                    if (!agreedToTerms.value) {
                        error.value = "Você deve aceitar os termos"
                        return
                    }
                    // Only a "personal" account sends a birth date, which is empty if none was
                    // picked. Only "business" sends a CNPJ, cut to digits, so "12.34-5" becomes
                    // "12345". Any other type sends both empty.
                    val isPersonal = accountType.value == "personal"
                    val cleanBirthDate = if (isPersonal)
                        birthDateMillis.value?.let { formatBirthDate(it) } ?: ""
                    else ""
                    val cleanCnpj = if (accountType.value == "business")
                        cnpj.value.filter { it.isDigit() }
                    else ""
                    // Set before launch so the spinner shows at once; the finally block clears it
                    // on every outcome.
                    loading.value = true
                    scope.launch {
                        try {
                            val response = ApiClient.api.register(
                                displayName.value.trim(),
                                username.value.trim(),
                                email.value.trim(),
                                password.value,
                                "true",
                                accountType.value,
                                cleanBirthDate,
                                cleanCnpj,
                            )
                            val tok = response.token
                            // Success needs ok to be true and a token to be present; the token is
                            // saved before onRegisterSuccess runs.
                            if (response.ok && tok != null) {
                                saveToken(tok)
                                onRegisterSuccess()
                            } else {
                                error.value = response.error ?: "Erro ao criar conta"
                            }
                        } catch (e: HttpException) {
                            // Reads the body's "error" field. A missing field gives "", and a null
                            // body makes JSONObject("") throw, giving null. Both fall back to the
                            // generic message.
                            val msg = try {
                                val body = e.response()?.errorBody()?.string()
                                JSONObject(body ?: "").optString("error")
                            } catch (_: Exception) { null }
                            error.value = msg?.ifBlank { null } ?: "Erro ao criar conta"
                        } catch (_: Exception) {
                            error.value = "Erro de conexão"
                        } finally {
                            loading.value = false
                        }
    }
    }
}
