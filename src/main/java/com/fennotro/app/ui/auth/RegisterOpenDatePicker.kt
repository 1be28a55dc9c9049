/*
 * Click handler that only sets showDatePicker to true and never resets it.
 */
package com.fennotro.app.ui.auth

import androidx.compose.runtime.MutableState

internal class RegisterOpenDatePicker(
    private val showDatePicker: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke(): Unit {
                        showDatePicker.value = true
    }
}
