/*
 * Provides body text contrasting permanent message deletion with hiding a conversation until a new
 * message arrives.
 */
package com.fennotro.app.ui.chats

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val DeleteConfirmationText: @Composable () -> Unit = {
    Text(
        "Apagar: as mensagens somem para você e não voltam.\n" +
            "Ocultar: a conversa sai da lista e volta, com o histórico, quando " +
            "chegar mensagem nova."
    )
}
