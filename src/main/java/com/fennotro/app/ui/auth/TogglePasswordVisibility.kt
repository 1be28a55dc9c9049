/*
 * Flips the shared flag on each call by passing the negation of isPasswordVisible to
 * setPasswordVisible.
 */
package com.fennotro.app.ui.auth

import androidx.compose.runtime.MutableState

internal class TogglePasswordVisibility(private val passwordVisible: MutableState<Boolean>) {
    operator fun invoke() {
        setPasswordVisible(passwordVisible, !isPasswordVisible(passwordVisible))
    }
}
