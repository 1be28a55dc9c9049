/*
 * A text button that passes selected's value to onSend, reading it at click time so the latest
 * choice is sent.
 */
package com.fennotro.app.ui.browser

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun ReportSendButton(onSend: (String) -> Unit, selected: MutableState<String>) {
    TextButton(onClick = { onSend(selected.value) }) {
        ReportSendLabel()
    }
}
