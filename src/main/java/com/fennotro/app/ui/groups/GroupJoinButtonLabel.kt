/*
 * Fills the group join button's row: a spinner while joining, otherwise the bold label "Sim".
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.GroupJoinButtonLabel(joiningState: MutableState<Boolean>) {
    // Reading joiningState.value here makes the label recompose into a 20 dp white spinner
    // whenever the join action flips that state.
    if (joiningState.value) CircularProgressIndicator(modifier=Modifier.size(20.dp),strokeWidth=2.dp,color=Color.White)
    else { Text("Sim",fontWeight=FontWeight.Bold,fontSize=16.sp) }
}
