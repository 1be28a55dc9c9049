/*
 * Shows the join button's label: an 18 dp white progress spinner while the shared joining flag is
 * true, otherwise the join text.
 */
package com.fennotro.app.ui.groups

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.JoinButtonContent(joining: MutableState<Boolean>) {
    // Reading the state here makes this content recompose, swapping spinner and text whenever the
    // flag changes.
    if (joining.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            color = Color.White,
            strokeWidth = 2.dp
        )
    } else {
        Text("Entrar no grupo")
    }
}
