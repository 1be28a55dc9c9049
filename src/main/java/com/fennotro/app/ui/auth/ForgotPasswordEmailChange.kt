/*
 * Stores each edit of the e-mail field trimmed, and passes null to setForgotPasswordError on every
 * change.
 */
package com.fennotro.app.ui.auth

import androidx.compose.runtime.MutableState

internal class ForgotPasswordEmailChange(
    private val email: MutableState<String>,
    private val error: MutableState<String?>,
) {
    operator fun invoke(input: String) {
        setForgotPasswordEmail(email, input.trim())
        setForgotPasswordError(error, null)
    }
}
