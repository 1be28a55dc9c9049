/*
 * Shows a 20 dp progress indicator with a 2 dp stroke while savingState is true, otherwise the
 * "Salvar" text at 16 sp; because savingState.value is read during composition, the content
 * switches whenever that state changes.
 */
package com.fennotro.app.ui.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.SaveButtonContent(savingState: MutableState<Boolean>) {
        if (savingState.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                strokeWidth = 2.dp
            )
        } else {
            Text("Salvar", fontSize = 16.sp)
        }
    }
