/*
 * Writes the greeting switch's new value into its shared state through setAutoReplyGreetingOn.
 */
package com.fennotro.app.ui.business

import androidx.compose.runtime.MutableState

internal class AutoReplyGreetingOnToggle(private val greetingOn: MutableState<Boolean>) :
    Function1<Boolean, Unit> {
  override fun invoke(value: Boolean) = setAutoReplyGreetingOn(greetingOn, value)
}
