/*
 * Shows an 18dp spinner or the "Enviar link" label in the button row, depending on
 * isForgotPasswordSending for the sending state. ForgotPasswordSubmit passes the same kind of
 * state to setForgotPasswordSending before and after its request.
 */
package com.fennotro.app.ui.auth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.fennotro.app.ui.theme.fennotroBlue

@Composable
fun RowScope.ForgotPasswordButtonContent(sending: MutableState<Boolean>) {
    if (isForgotPasswordSending(sending)) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
    else Text("Enviar link", color = fennotroBlue)
}
