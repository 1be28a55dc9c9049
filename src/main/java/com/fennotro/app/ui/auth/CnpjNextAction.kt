/*
 * Advance action for the CNPJ step: counts only the digits of the stored value, so mask characters
 * are ignored.
 */
package com.fennotro.app.ui.auth

import androidx.compose.runtime.MutableState

internal class CnpjNextAction(
    private val cnpj: MutableState<String>,
    private val error: MutableState<String?>,
    private val step: MutableState<Int>,
) : () -> Unit {

    override fun invoke() {
        val digits = cnpj.readCnpj().filter { it.isDigit() }
        when {
            // Any other count, such as 13, sets an error and keeps the step.
            digits.length != 14 -> error.writeError("CNPJ inv\u00e1lido. Informe os 14 d\u00edgitos.")
            else -> {
                error.writeError(null)
                step.writeStep(3)
            }
        }
    }
}
