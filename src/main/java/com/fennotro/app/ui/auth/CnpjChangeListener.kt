/*
 * Handles CNPJ edits: stores the maskCnpj result as the CNPJ state, then writes null to the error.
 */
package com.fennotro.app.ui.auth

import androidx.compose.runtime.MutableState

internal class CnpjChangeListener(
    private val cnpj: MutableState<String>,
    private val error: MutableState<String?>,
) : (String) -> Unit {

    override fun invoke(input: String) {
        cnpj.writeCnpj(input.maskCnpj())
        error.writeError(null)
    }
}
