/*
 * Shows the header text for the current step: steps -1 and 1 read "Verificar idade", 2 reads
 * "Dados da empresa", and 0, 3 or any other value read "Criar conta".
 */
package com.fennotro.app.ui.auth

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class StepTitle(
    private val step: MutableState<Int>,
) {
  @Composable
  fun invoke(): Unit {
    var title: String
    val currentStep = getStep(step)
    if (currentStep != -1) {
      if (currentStep != 0) {
        if (currentStep != 1) {
          if (currentStep != 2) {
            // Fallback for step 3 and any unexpected value.
            title = "Criar conta"
          } else {
            title = "Dados da empresa"
          }
        } else {
          title = "Verificar idade"
        }
      } else {
        title = "Criar conta"
      }
    } else {
      title = "Verificar idade"
    }
    Text(title)
  }
}
