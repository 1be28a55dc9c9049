/*
 * Checks the entered e-mail, then sends a password-reset request on the given scope. It records
 * either the server's message (or a fallback) or a connection error. The sending flag is set true
 * before launch and false after the try/catch, so both outcomes reach that reset.
 */
package com.fennotro.app.ui.auth

import androidx.compose.runtime.MutableState
import com.fennotro.app.data.api.ApiClient
import com.fennotro.app.data.api.ForgotPasswordRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ForgotPasswordSubmit(
    private val scope: CoroutineScope,
    private val email: MutableState<String>,
    private val error: MutableState<String?>,
    private val sending: MutableState<Boolean>,
    private val done: MutableState<String?>,
) {
    operator fun invoke() {
        // The only check is that the text contains '@' and '.' anywhere: "a.b@c" passes, while
        // "ab@c" fails and returns before any request.
        if (!(forgotPasswordEmail(email).contains("@") && forgotPasswordEmail(email).contains("."))) {
            setForgotPasswordError(error, "Digite um e-mail válido.")
            return
        }
        setForgotPasswordSending(sending, true)
        scope.launch {
            try {
                val res = ApiClient.api.forgotPassword(ForgotPasswordRequest(forgotPasswordEmail(email)))
                setForgotPasswordDone(done, res.message ?: "Se existir uma conta com esse e-mail, enviamos o link. Confira também o spam.")
            } catch (e: Exception) {
                setForgotPasswordError(error, "Sem conexão. Tente de novo.")
            }
            setForgotPasswordSending(sending, false)
        }
    }
}
