/*
 * Turns a list of share targets into lazy-list rows, and the class is itself a LazyListScope
 * lambda so it can be passed directly as list content. Each target, whether a conversation or a
 * user, is reduced to a user id, name and avatar. That id and name, together with the share text,
 * optional image URL, sending flag, snackbar host and dismiss callback, go to both the row click
 * and the trailing send button.
 */
package com.fennotro.app.ui.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/** 대상 목록 아이템 렌더 */
internal class ShareTargetsContent(
    private val targets: List<ShareTarget>,
    private val scope: CoroutineScope,
    private val sending: MutableState<Boolean>,
    private val contentToShare: String,
    private val imageUrlToShare: String?,
    private val snackbarHostState: SnackbarHostState,
    private val onDismiss: () -> Unit,
) : (LazyListScope) -> Unit {
    /**
     * Every row and both of its handlers get the same scope, sending state object and snackbar
     * host.
     */
    override fun invoke(lazyListScope: LazyListScope) {
        // Lazy-list keys must be unique, so duplicate shareTargetKey values across targets make
        // Compose throw. A divider inset 72dp follows every row, including the last.
        lazyListScope.items(
            items = targets,
            key = { it.shareTargetKey() },
            itemContent = { target ->
                val (targetUserId, targetName, targetAvatar) = when (target) {
                    is ShareTarget.Conv -> Triple(target.conv.userId, target.conv.name, target.conv.avatar)
                    is ShareTarget.User -> Triple(target.user.id, target.user.display_name, target.user.avatar_url)
                }
                ListItem(
                    headlineContent = { ShareTargetName(targetName) },
                    modifier = Modifier.clickable(onClick = ShareTargetClick(targetUserId, targetName, scope, sending, contentToShare, imageUrlToShare, snackbarHostState, onDismiss)),
                    leadingContent = { ShareTargetAvatar(targetAvatar, targetName) },
                    trailingContent = { ShareTargetSendButton(targetUserId, targetName, scope, sending, contentToShare, imageUrlToShare, snackbarHostState, onDismiss) },
                )
                HorizontalDivider(modifier = Modifier.padding(start = 72.dp))
            }
        )
    }
}
