/*
 * Click handler that returns the flow to step 1 and clears the picked date and any error message.
 */
package com.fennotro.app.ui.auth

import androidx.compose.runtime.MutableState

internal class RegisterBirthDateReset(
    private val step: MutableState<Int>,
    private val birthDateMillis: MutableState<Long?>,
    private val error: MutableState<String?>,
) : () -> Unit {
    override fun invoke(): Unit {
                    step.value = 1
                    birthDateMillis.value = null
                    error.value = null
    }
}
