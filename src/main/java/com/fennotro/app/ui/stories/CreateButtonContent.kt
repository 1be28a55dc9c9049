package com.fennotro.app.ui.stories

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fennotro.app.data.model.User
import com.fennotro.app.ui.components.Avatar
import com.fennotro.app.ui.theme.fennotroBlue
import com.fennotro.app.util.LocalStrings

/**
 * First, full-width row of the grid: creates a story, and while the user has stories also opens
 * them (the same target as the own tile).
 */
internal class CreateButtonContent(
    private val showCreationSheet: MutableState<Boolean>,
    private val myStoryCount: MutableIntState,
    private val currentUser: User?,
    private val myId: Int,
    private val viewingStory: MutableState<Triple<Int, String, String?>?>,
) {
    /**
     * Reading myStoryCount.intValue here subscribes this row, so it recomposes when the count
     * changes.
     */
    @Composable
    operator fun invoke(scope: LazyGridItemScope) {
        val s = LocalStrings.current
        // Read once so the label and the button agree on the same count.
        val count = myStoryCount.intValue
        Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                .background(MaterialTheme.colorScheme.surfaceVariant)
                .clickable(onClick = ShowCreationSheetAction(showCreationSheet)).padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box {
                // With no current user the avatar falls back to the name "Eu".
                Avatar(currentUser?.avatar_url, name = currentUser?.display_name ?: "Eu", size = 48.dp)
                Icon(
                    Icons.Default.Add, contentDescription = null, tint = Color.White,
                    modifier = Modifier.align(Alignment.BottomEnd).size(18.dp).clip(CircleShape).background(fennotroBlue),
                )
            }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(s.addStory, fontWeight = FontWeight.SemiBold)
                // At zero, neither the count line nor the button appears, and the row only opens
                // the creation sheet.
                if (count > 0) Text("$count ativo(s)", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // A tap on this button goes to the button, not to the clickable row, so it opens the
            // stories instead of the sheet.
            if (count > 0) TextButton(onClick = OpenMyStoryAction(myId, currentUser, viewingStory)) { Text(s.myStories) }
        }
    }
}
