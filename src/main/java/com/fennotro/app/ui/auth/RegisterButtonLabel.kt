/*
 * Content of the register button: a 20 dp white spinner while loading is true, otherwise the bold
 * label text.
 */
package com.fennotro.app.ui.auth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.RegisterButtonLabel(loading: MutableState<Boolean>) {
    // Reading loading.value here switches the label when RegisterSubmitClick sets it to true
    // before the request and back to false in its finally block.
    if (loading.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            color = Color.White,
            strokeWidth = 2.dp
        )
    } else {
        Text(
            "Cadastrar",
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}
