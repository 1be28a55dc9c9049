package com.fennotro.app.ui.groupchat

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fennotro.app.ui.components.Avatar
import com.fennotro.app.ui.theme.fennotroBlue
import com.fennotro.app.util.fullUrl

@Composable
fun GroupHeaderContent(
    showGroupProfileState: MutableState<Boolean>,
    groupAvatarUrlState: MutableState<String>,
    groupDisplayNameState: MutableState<String>,
    typingTextState: MutableState<String?>,
    memberCountState: MutableIntState,
) {
    // Tapping anywhere on the avatar or the text opens the group profile.
    Row(
        modifier = Modifier.clickable { showGroupProfileState.value = true },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The avatar receives the display name as well as the URL, so the header stays in step
        // after a rename in SaveGroupSettings.
        Avatar(
            url = fullUrl(groupAvatarUrlState.value),
            name = groupDisplayNameState.value,
            size = 38.dp
        )
        Spacer(Modifier.width(10.dp))
        Column {
            Text(groupDisplayNameState.value, fontWeight = FontWeight.SemiBold)
            // The typing line and the member count never show together: count appears only when no
            // one is typing.
            AnimatedVisibility(typingTextState.value != null) {
                // The fallback keeps Text non-null while the exit animation runs after the state
                // turns null.
                Text(
                    typingTextState.value ?: "",
                    fontSize = 12.sp,
                    color = fennotroBlue,
                )
            }
            // A count of zero or less hides the line, so "0 membros" never shows before the count
            // loads.
            if (typingTextState.value == null && memberCountState.intValue > 0) {
                Text(
                    "${memberCountState.intValue} membros",
                    fontSize = 12.sp,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
                )
            }
        }
    }
}
