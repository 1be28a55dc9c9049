/*
 * A text button that calls onDismiss directly when tapped and changes no other state.
 */
package com.fennotro.app.ui.browser

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
private fun ReportCancelButton(onDismiss: () -> Unit) {
    TextButton(onClick = onDismiss) {
        ReportCancelLabel()
    }
}
