/*
 * Dismiss handler for the date picker: only hides it and leaves birthDate untouched.
 */
package com.fennotro.app.ui.auth

import androidx.compose.runtime.MutableState

internal class DatePickerDismissAction(
    private val showDatePicker: MutableState<Boolean>,
) : Function0<Unit> {
  override fun invoke(): Unit {
    setShowDatePicker(showDatePicker, false)
  }
}
