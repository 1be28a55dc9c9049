/*
 * Renders the create button's label from the shared creating flag. While a request runs, it shows
 * a small white spinner followed by a progress text. Otherwise it shows a semibold create label.
 */
package com.fennotro.app.ui.groups

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.GroupCreateButtonContent(creating: MutableState<Boolean>) {
    run {
        if (getCreating(creating)) {
            CircularProgressIndicator(
                Modifier.size(22.dp),
                color = Color.White,
                strokeWidth = 2.dp,
            )
            // An 8dp gap separates the spinner from the text within the enclosing row.
            Spacer(Modifier.width(8.dp))
            Text("Criando…")
        } else {
            Text("Criar grupo", fontWeight = FontWeight.SemiBold)
        }
    }
}
