package com.fennotro.app.ui.groupchat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fennotro.app.data.model.GroupMessage
import com.fennotro.app.ui.components.GroupLinkPreview
import com.fennotro.app.ui.components.MessageBubble
import com.fennotro.app.ui.components.extractGroupInviteCode
import com.fennotro.app.ui.components.replySnippet

// ── Mensaje individual ───────────────────────────────────────────────────────
class GroupChatScreenItem(
    private val msg: GroupMessage,
    private val replyingTo: MutableState<GroupMessage?>,
    private val selectedMessage: MutableState<GroupMessage?>,
    private val showMessageSheet: MutableState<Boolean>,
    private val myId: Int,
    private val messagesById: Map<Long, GroupMessage>,
    private val peerProfileUserId: MutableState<Int?>,
    private val onOpenInvite: (String) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
                val msg = msg
                val replyingTo = replyingTo
                val selectedMessage = selectedMessage
                val showMessageSheet = showMessageSheet
                val peerProfileUserId = peerProfileUserId
                val haptic = LocalHapticFeedback.current
                GroupSwipeToReply(
                    onReply = { replyingTo.value = msg },
                ) {
                    Box(
                        modifier = Modifier.pointerInput(msg.id) {
                            groupMessageGestures(
                                haptic = haptic,
                                msg = msg,
                                selectedMessage = selectedMessage,
                                showMessageSheet = showMessageSheet,
                            )
                        },
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // Replies resolve only against messages already in messagesById; no lookup
                        // is done here for ones outside it.
                        val replyTarget = msg.reply_to?.let { messagesById[it] }
                        // Ownership is decided only by comparing user_id with myId; it controls
                        // alignment, sender name and avatar, and whether the name is clickable.
                        val isMe = msg.user_id == myId
                        // Si es invitación de grupo, no mostrar la URL como texto
                        val inviteCode = if (msg.is_deleted_for_all == 0) msg.content?.let { extractGroupInviteCode(it) } else null
                        val bubbleText = if (inviteCode != null) {
                            // Stripping only the invite URL leaves any surrounding text as the
                            // bubble; if nothing else remains, the text becomes null, so the card
                            // stands alone without an empty bubble.
                            msg.content?.replace(Regex("https?://[^\\s]*/grupos/entrar/[A-Za-z0-9_\\-]+"), "")?.trim()?.ifBlank { null }
                        } else {
                            msg.content
                        }

                        Column(
                            verticalArrangement   = Arrangement.Top,
                            horizontalAlignment   = Alignment.Start,
                        ) {
                            // A deleted message is still drawn even with no text or image, so the
                            // deletion marker stays visible; a bare invite with no other text
                            // skips the bubble entirely.
                            if (bubbleText != null || msg.image_url != null || msg.is_deleted_for_all != 0) {
                            MessageBubble(
                                content      = bubbleText,
                                imageUrl     = msg.image_url,
                                isMine       = isMe,
                                timestamp    = msg.created_at,
                                senderName   = if (!isMe) msg.user_name else null,
                                avatarUrl    = if (!isMe) msg.avatar_url else null,
                                isDeleted    = msg.is_deleted_for_all != 0,
                                isRead       = msg.is_read == 1,
                                replySnippet = when {
                                    // A reply id whose target is absent from messagesById still
                                    // gets the "Mensagem" placeholder, so the quote frame shows
                                    // even when the original is not loaded.
                                    msg.reply_to == null -> null
                                    // A found target whose snippet is null or blank falls back to
                                    // the same placeholder rather than an empty quote.
                                    replyTarget != null  ->
                                        replySnippet(replyTarget.content, replyTarget.image_url)
                                            ?.takeIf { it.isNotBlank() }
                                            ?: "Mensagem"
                                    else                 -> "Mensagem"
                                },
                                replyImageUrl       = replyTarget?.image_url,
                                replyAuthorLabel    = replyTarget?.user_name,
                                onSenderClick       = if (!isMe) {
                                    { openPeerProfile(msg, peerProfileUserId) }
                                } else null,
                                messageId = msg.id,
                            )
                            } // fin if bubbleText

                            // Preview de invitación a grupo
                            if (inviteCode != null) {
                                // When the bubble is skipped, the sender name it would have shown
                                // is drawn here, so others' bare invites still show who sent them.
                                if (bubbleText == null && !isMe) {
                                    Text(
                                        text       = msg.user_name ?: "",
                                        modifier   = Modifier.padding(start = 16.dp, top = 4.dp),
                                        color      = MaterialTheme.colorScheme.primary,
                                        fontSize   = 12.sp,
                                        fontWeight = FontWeight.SemiBold,
                                    )
                                }
                                // The invite card is aligned to the sender's side, with a 48dp
                                // inset on the opposite side, matching the bubble layout.
                                Box(
                                    modifier         = Modifier
                                        .fillMaxWidth()
                                        .padding(start = if (isMe) 48.dp else 8.dp, top = 2.dp, end = if (isMe) 8.dp else 48.dp),
                                    contentAlignment = if (isMe) Alignment.CenterEnd else Alignment.CenterStart,
                                ) {
                                    GroupLinkPreview(inviteCode, isMe, onClick = { onOpenInvite(inviteCode) })
                                }
                            }
                        }
                    }
                }
    }
}
