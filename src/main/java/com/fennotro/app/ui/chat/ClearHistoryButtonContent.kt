/*
 * Label of the clear-history confirm button: a small error-colored spinner while clearingHistory
 * is true, else the "Limpar tudo" text.
 */
package com.fennotro.app.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun RowScope.ClearHistoryButtonContent(clearingHistory: MutableState<Boolean>) {
    // Reading the state here makes the button recompose when ClearHistoryClickAction sets or
    // resets the flag.
    if (clearingHistory.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(16.dp),
            color = MaterialTheme.colorScheme.error,
            strokeWidth = 2.dp
        )
    } else {
        Text("Limpar tudo", color = MaterialTheme.colorScheme.error)
    }
}
