/*
 * Click handler for the birth-date step: it checks that a date was picked, then sets the shared
 * step state by age.
 */
package com.fennotro.app.ui.auth

import androidx.compose.runtime.MutableState

internal class RegisterBirthDateNext(
    private val birthDateMillis: MutableState<Long?>,
    private val error: MutableState<String?>,
    private val step: MutableState<Int>,
) : () -> Unit {
    override fun invoke(): Unit {
                            val millis = birthDateMillis.value
                            if (millis == null) {
                                error.value = "Selecione sua data de nascimento"
                                return
                            }
                            // An age under 18 sets step to -1 and leaves error as it is; 18 or
                            // more clears error and sets step to 3, so exactly 18 passes.
                            val age = calculateAge(millis)
                            if (age < 18) {
                                step.value = -1
                            } else {
                                error.value = null
                                step.value = 3
                            }
    }
}
