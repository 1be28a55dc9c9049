/*
 * Logs in with the trimmed e-mail and the password. The token is saved and onLoginSuccess is
 * called only when the response is ok and has a token. Every failure becomes an error message or
 * the ban flag, and finally resets loading to false on each path.
 */
package com.fennotro.app.ui.auth

import androidx.compose.runtime.MutableState
import com.fennotro.app.data.api.ApiClient
import org.json.JSONObject
import retrofit2.HttpException

suspend fun performLogin(
    email: MutableState<String>,
    password: MutableState<String>,
    error: MutableState<String?>,
    banned: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    saveToken: (String) -> Unit,
    onLoginSuccess: () -> Unit,
) {
    try {
        val resp = ApiClient.api.login(loginEmail(email).trim(), loginPassword(password))
        val token = resp.token
        if (resp.ok && token != null) {
            saveToken(token)
            onLoginSuccess()
        } else {
            setLoginError(error, resp.error ?: "Credenciais inválidas")
        }
    } catch (e: HttpException) {
        // The server reports the failure reason (e.g. a ban) as an "error" code in the JSON error body
        val body = try { e.response()?.errorBody()?.string() } catch (_: Exception) { null }
        // JSONObject("") throws and yields null, and a missing key yields "", so both fall back to
        // "Credenciais inválidas". HttpException is caught before the general Exception branch, or
        // it would be reported as a connection error.
        val code = try { JSONObject(body ?: "").optString("error") } catch (_: Exception) { null }
        if (code == "BANNED") setBanned(banned, true)
        else setLoginError(error, if (code.isNullOrBlank()) "Credenciais inválidas" else code)
    } catch (e: Exception) {
        setLoginError(error, "Erro de conexão")
    } finally {
        setLoginLoading(loading, false)
    }
}
