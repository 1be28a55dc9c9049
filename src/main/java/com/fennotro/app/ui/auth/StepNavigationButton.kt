/*
 * Back arrow for the multi-step sign-up flow: it rewinds step, usually clearing error, and calls
 * onBack only when there is no earlier step to return to.
 */
package com.fennotro.app.ui.auth

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class StepNavigationButton(
    private val onBack: Function0<Unit>,
    private val step: MutableState<Int>,
    private val error: MutableState<String?>,
    private val birthDate: MutableState<Long?>,
    private val accountType: MutableState<String>,
) {
  @Composable
  fun invoke(): Unit {
    IconButton(
      onClick = {
        // Goes back one step; from the first step (or an unknown one) leaves the screen.
        val currentStep = getStep(step)
        if (currentStep != -1) {
          if (currentStep != 0) {
            if (currentStep != 1 && currentStep != 2) {
              if (currentStep != 3) {
                onBack.invoke()
              } else {
                // Step 3 returns to whichever step the account type led to: accountType "business"
                // gives 2, and any other value gives 1.
                setStep(step, if (getAccountType(accountType) == "business") 2 else 1)
                setError(error, null)
              }
            } else {
              // Steps 1 and 2 both come after account selection at step 0.
              setStep(step, 0)
              setError(error, null)
            }
          } else {
            onBack.invoke()
          }
        } else {
          // Step -1 resets to step 1 and drops the chosen birth date, so the date must be picked
          // again.
          setStep(step, 1)
          setBirthDateMillis(birthDate, null)
          setError(error, null)
        }
      },
      content = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, null)
      },
    )
  }
}
