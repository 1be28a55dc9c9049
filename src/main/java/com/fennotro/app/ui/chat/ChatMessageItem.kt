/*
 * Renders one chat message row in a lazy list: it wraps the row in swipe-to-reply, looks up the
 * quoted message, and decides whether a group invite link shows as a preview card. State is shared
 * through the MutableState holders passed in. A swipe writes replyingTo, while taps and
 * long-presses write selectedMessage and showMessageSheet. The bubble is drawn only when there is
 * text, an image or a deleted-for-all flag. The card is drawn only when an invite code is found
 * and a navigation callback exists.
 */
package com.fennotro.app.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.dp

import com.fennotro.app.data.model.Message
import com.fennotro.app.ui.components.GroupLinkPreview
import com.fennotro.app.ui.components.MessageBubble
import com.fennotro.app.ui.components.extractGroupInviteCode
import com.fennotro.app.ui.components.replySnippet

@Composable
internal fun LazyItemScope.ChatMessageItem(
    msg: Message,
    replyingTo: MutableState<Message?>,
    selectedMessage: MutableState<Message?>,
    showMessageSheet: MutableState<Boolean>,
    myId: Int,
    messagesById: Map<Long, Message>,
    peerName: String?,
    peerAvatar: String?,
    onNavigateToGroup: ((String) -> Unit)?
) {
    val feedback = LocalHapticFeedback.current
    // Keyed on msg so the lambda is rebuilt when the row shows another message; without the key a
    // swipe could set replyingTo to an earlier message.
    val onReply = remember(msg) { { replyingTo.value = msg } }
    SwipeToReplyMessage(onReply = onReply) {
        // A replyTo id that is not in the map leaves quoted null, which later yields the generic
        // "Mensagem" snippet.
        val quoted = msg.replyTo?.let { messagesById[it] }
        val inviteCode = msg.content?.let { extractGroupInviteCode(it) }
        val isMine = msg.from == myId
        // The invite link is shown as a preview card, so it is stripped from the bubble text
        val displayContent =
            if (inviteCode != null && onNavigateToGroup != null) {
                // If the text was only the link, stripping leaves an empty string, which becomes
                // null; with no image and no deletion flag, the bubble is then skipped and only
                // the card shows.
                msg.content
                    ?.replace(Regex("""https?://[^\s]*/grupos/entrar/[A-Za-z0-9_\-]+"""), "")
                    ?.trim()
                    ?.takeIf { it.isNotEmpty() }
            } else {
                msg.content
            }

        Box(
            modifier =
            Modifier.pointerInput(msg.id) {
                messageTapGestures(
                    haptic = feedback,
                    message = msg,
                    selectedMessage = selectedMessage,
                    showSheet = showMessageSheet
                )
            },
            contentAlignment = Alignment.TopStart
        ) {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Deleted-for-all messages still get a bubble even without content or image.
                if (
                    displayContent != null ||
                    msg.imageUrl != null ||
                    msg.isDeletedForAll == true
                ) {
                    // The message's own fromAvatar wins over peerAvatar, and peerAvatar is used
                    // only for the other side's messages. The read mark shows only on my own
                    // messages with isRead equal to 1.
                    MessageBubble(
                        content = displayContent,
                        imageUrl = msg.imageUrl,
                        isMine = isMine,
                        timestamp = msg.createdAt,
                        senderName = if (!isMine) peerName else null,
                        avatarUrl = msg.fromAvatar
                            ?: if (!isMine) peerAvatar else null,
                        isRead = msg.isRead == 1 && isMine,
                        isDeleted = msg.isDeletedForAll ?: false,
                        isPending = msg.isPending,
                        replySnippet =
                        when {
                            // This is not a reply, so there is no snippet.
                            msg.replyTo == null -> null
                            // The quoted message has not been loaded, so a generic label is shown.
                            quoted == null -> "Mensagem"
                            else -> {
                                // A null or blank snippet, for example from an empty quoted
                                // message, falls back to the same generic label.
                                replySnippet(quoted.content, quoted.imageUrl)
                                    ?.takeIf { it.isNotBlank() }
                                    ?: "Mensagem"
                            }
                        },
                        replyImageUrl = quoted?.imageUrl,
                        replyAuthorLabel =
                        quoted?.let { quotedMsg ->
                            if (quotedMsg.from == myId) "Você" else peerName
                        },
                        messageId = msg.id,
                        onLongPress = { selectedMessage.value = msg; showMessageSheet.value = true }
                    )
                }
                // The card is skipped when no navigation callback is given; the link then stays
                // in the text.
                if (inviteCode != null && onNavigateToGroup != null) {
                    // The padding mirrors by side, with 48dp on the inner edge and 8dp on the
                    // outer edge, so the card lines up under my bubbles or the peer's.
                    Box(
                        modifier =
                        Modifier
                            .fillMaxWidth()
                            .padding(
                                start = if (isMine) 48.dp else 8.dp,
                                end = if (isMine) 8.dp else 48.dp
                            ),
                        contentAlignment =
                        if (isMine) {
                            Alignment.CenterEnd
                        } else {
                            Alignment.CenterStart
                        }
                    ) {
                        // The click passes the extracted invite code, not the full URL.
                        GroupLinkPreview(
                            inviteCode = inviteCode,
                            alignEnd = isMine,
                            onClick = { onNavigateToGroup(inviteCode) }
                        )
                    }
                }
            }
        }
    }
}
