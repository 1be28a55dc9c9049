/*
 * Forwards each edited greeting text, untrimmed, into the shared greeting state; AutoReplySave
 * trims it on save.
 */
package com.fennotro.app.ui.business

import androidx.compose.runtime.MutableState

internal class AutoReplyGreetingChange(private val greeting: MutableState<String>) :
    Function1<String, Unit> {
  override fun invoke(greetingText: String) = setAutoReplyGreeting(greeting, greetingText)
}
