/*
 * Shows a share target's avatar at 44 dp, after resolving its image path through fullUrl.
 */
package com.fennotro.app.ui.chat

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.fennotro.app.ui.components.Avatar
import com.fennotro.app.util.fullUrl

@Composable
internal fun ShareTargetAvatar(avatar: String?, name: String) {
    Avatar(fullUrl(avatar), name, 44.dp)
}
