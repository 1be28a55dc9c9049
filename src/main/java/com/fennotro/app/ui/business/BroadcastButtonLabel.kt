/*
 * Supplies the broadcast button's bold label as RowScope content. It shows a progress text while a
 * send is running and the send prompt otherwise.
 */
package com.fennotro.app.ui.business

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight

internal class BroadcastButtonLabel(private val sending: MutableState<Boolean>) {
  @Composable
  operator fun RowScope.invoke() {
    // Reading the sending state here makes the label recompose whenever that flag changes.
    Text(if (broadcastSending(sending)) "Enviando…" else "Enviar para a lista", fontWeight = FontWeight.Bold)
  }
}
