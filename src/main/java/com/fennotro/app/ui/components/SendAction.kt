/*
 * Sends the message by trimming it, playing the send sound, passing it to onSend and clearing the
 * field.
 */
package com.fennotro.app.ui.components

import androidx.compose.runtime.MutableState

internal class SendAction(private val onSend: (String) -> Unit, private val text: MutableState<String>) : Function0<Unit> {
    override fun invoke() {
        val trimmed = text.value.trim()
        // Blank input does nothing and leaves the text as typed.
        if (trimmed.isNotEmpty()) {
            SoundUtils.playSendSound()
            onSend(trimmed)
            text.value = ""
        }
    }
}
