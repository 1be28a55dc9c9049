/*
 * Confirm handler for the birth-date picker: copies the picked date, in milliseconds, into
 * birthDate and always closes the picker afterwards.
 */
package com.fennotro.app.ui.auth

import androidx.compose.material3.DatePickerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.runtime.MutableState

@OptIn(ExperimentalMaterial3Api::class)
internal class DatePickerConfirmAction(
    private val datePickerState: DatePickerState,
    private val birthDate: MutableState<Long?>,
    private val showDatePicker: MutableState<Boolean>,
) : Function0<Unit> {
  override fun invoke(): Unit {
    val selectedMillis = datePickerState.selectedDateMillis
    // With no selection, the previous birthDate is kept rather than cleared.
    if (selectedMillis != null) {
      setBirthDateMillis(birthDate, selectedMillis)
    }
    setShowDatePicker(showDatePicker, false)
  }
}
