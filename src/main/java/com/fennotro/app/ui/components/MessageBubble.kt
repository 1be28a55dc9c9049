package com.fennotro.app.ui.components

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import coil.compose.AsyncImage
import com.fennotro.app.data.api.ApiClient
import com.fennotro.app.data.api.PollVoteRequest
import com.fennotro.app.data.api.PollVoter
import com.fennotro.app.data.e2e.E2EMedia
import com.fennotro.app.data.model.Group
import com.fennotro.app.ui.browser.BrowserActivity
import com.fennotro.app.ui.theme.FennotroBlue
import com.fennotro.app.util.LinkPreviewStore
import com.fennotro.app.util.LocalStrings
import com.fennotro.app.util.fullUrl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

private val INVITE_LINK = Regex("""https?://[^\s]*/grupos/entrar/([A-Za-z0-9_\-]+)""")
private val WEB_LINK = Regex("""https?://[^\s]+""")
private val STORY_REPLY = Regex("""((?:https?|e2e)://\S+)\n([\s\S]+)""")

/** A reply sent from the story viewer ("story picture url\ntext"), or null for any other text. */
internal fun storyReplyInfo(content: String): StoryReplyInfo? = STORY_REPLY.matchEntire(content)
    ?.takeIf { mediaKind(it.groupValues[1]) == "image" && it.groupValues[2].isNotBlank() }?.let { StoryReplyInfo(it.groupValues[1], it.groupValues[2]) }

/** The invite code of the first group link in [text], or null. */
fun extractGroupInviteCode(text: String): String? = INVITE_LINK.find(text)?.groupValues?.get(1)

/** What a quoted message shows: its text, or a label for its media. */
fun replySnippet(content: String?, imageUrl: String?): String = when {
    !content.isNullOrBlank() && content.startsWith("\u0002poll\u0002") -> "📊 " + content.split("\u0002").getOrElse(2) { "Enquete" }
    !content.isNullOrBlank() -> content
    // With neither text nor url, the snippet is empty.
    imageUrl.isNullOrBlank() -> ""
    else -> when (mediaKind(imageUrl)) {
        "audio" -> "🎤 Áudio"
        "video" -> "🎬 Vídeo"
        "document" -> "📄 Documento"
        "sticker" -> "Figurinha"
        else -> "📷 Foto"
    }
}

/** image, sticker, video, audio or document, from the url (or the kind in an e2e:// url). */
internal fun mediaKind(url: String): String {
    // The e2e check comes first, so an e2e url's kind is its first segment after the scheme, taken
    // as it is, and its extension is never looked at.
    if (E2EMedia.isE2E(url)) return url.removePrefix(E2EMedia.SCHEME).substringBefore('/')
    // The query is dropped and case is ignored, so ".../a.JPG?x=1" is an image.
    val path = url.substringBefore('?').lowercase()
    // A path with no dot gives an empty extension, which falls through to document.
    val ext = path.substringAfterLast('.', "")
    return when {
        "/sticker" in path -> "sticker"
        ext in setOf("jpg", "jpeg", "png", "gif", "webp", "bmp", "heic") -> "image"
        ext in setOf("mp4", "webm", "mov", "3gp", "mkv") -> "video"
        ext in setOf("m4a", "mp3", "ogg", "oga", "opus", "wav", "aac", "amr") -> "audio"
        else -> "document"
    }
}

/** One chat or group message: quote, sender, text with links, media by url, poll, time and ticks. */
@Composable
fun MessageBubble(
    content: String?,
    imageUrl: String?,
    isMine: Boolean,
    timestamp: String,
    senderName: String? = null,
    avatarUrl: String? = null,
    isRead: Boolean = false,
    isDeleted: Boolean = false,
    isPending: Boolean = false,
    replySnippet: String? = null,
    replyImageUrl: String? = null,
    replyAuthorLabel: String? = null,
    onSenderClick: (() -> Unit)? = null,
    messageId: Long = 0L,
    onLongPress: (() -> Unit)? = null,
) {
    val context = LocalContext.current
    val strings = LocalStrings.current
    // A file on this device goes out through the app's FileProvider, readable by the viewer.
    val open = { url: String -> runCatching {
        // A file: url becomes a FileProvider content uri, because a raw file path cannot be handed
        // to another app. Anything else is resolved with fullUrl. runCatching drops failures such
        // as no app to view the uri or a missing path.
        val uri = if (url.startsWith("file:")) FileProvider.getUriForFile(context, context.packageName + ".provider", File(Uri.parse(url).path!!)) else Uri.parse(fullUrl(url))
        context.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)) }; Unit }
    // A web link opens in the in-app browser, behind its safety screen.
    val browse = { url: String -> context.startActivity(Intent(context, BrowserActivity::class.java).putExtra(BrowserActivity.EXTRA_URL, url).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    // Own bubbles use the brand blue with white text, and the others follow the theme.
    val bg = if (isMine) FennotroBlue else MaterialTheme.colorScheme.surfaceVariant
    val fg = if (isMine) Color.White else MaterialTheme.colorScheme.onSurface
    Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 2.dp), horizontalArrangement = if (isMine) Arrangement.End else Arrangement.Start, verticalAlignment = Alignment.Bottom) {
        // The avatar shows only on other people's messages that have an avatar url, and its tap
        // shares onSenderClick with the name.
        if (!isMine && avatarUrl != null) {
            Avatar(avatarUrl, senderName ?: "", 28.dp, modifier = if (onSenderClick != null) Modifier.clickable(onClick = onSenderClick) else Modifier)
            Spacer(Modifier.width(6.dp))
        }
        Column(Modifier.widthIn(max = 290.dp).clip(RoundedCornerShape(16.dp)).background(bg).padding(horizontal = 10.dp, vertical = 6.dp)) {
            if (senderName != null) Text(senderName, color = if (isMine) fg else FennotroBlue, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                modifier = if (onSenderClick != null) Modifier.clickable(onClick = onSenderClick) else Modifier)
            // A deleted message hides its quote.
            if (replySnippet != null && !isDeleted) {
                Row(Modifier.padding(vertical = 3.dp).clip(RoundedCornerShape(8.dp)).background(fg.copy(alpha = 0.12f)).padding(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f, fill = false)) {
                        replyAuthorLabel?.let { Text(it, color = fg, fontSize = 11.sp, fontWeight = FontWeight.Bold) }
                        // The quote text is cut to 80 characters and two lines.
                        Text(replySnippet.take(80), color = fg.copy(alpha = 0.8f), fontSize = 12.sp, maxLines = 2)
                    }
                    // A thumbnail is shown only for plain image or sticker urls; e2e media is not
                    // decrypted for a quote.
                    if (replyImageUrl != null && mediaKind(replyImageUrl) in setOf("image", "sticker") && !E2EMedia.isE2E(replyImageUrl)) {
                        Spacer(Modifier.width(6.dp))
                        AsyncImage(fullUrl(replyImageUrl), null, Modifier.size(36.dp).clip(RoundedCornerShape(4.dp)), contentScale = ContentScale.Crop)
                    }
                }
            }
            when {
                // Deleted wins over any content, then come a poll, a call record, and finally
                // media with text.
                isDeleted -> Text("🚫 " + strings.deletedMessage, color = fg.copy(alpha = 0.7f), fontStyle = FontStyle.Italic, fontSize = 14.sp)
                content != null && content.startsWith("\u0002poll\u0002") -> PollContent(content, messageId, fg)
                content != null && content.startsWith("\u0002call\u0002") -> {
                    val callFields = content.split("\u0002")
                    Text((if (callFields.getOrNull(2) == "video") "📹 Chamada de vídeo" else "📞 Chamada de voz") +
                        if (callFields.getOrNull(3) == "missed") " perdida" else "", color = fg, fontSize = 14.sp)
                }
                else -> {
                    // A message can carry both an attachment in imageUrl and a story reply. Both
                    // media are shown, with the attachment first.
                    val story = content?.let { storyReplyInfo(it) }
                    if (imageUrl != null) MediaContent(imageUrl, fg, open, onLongPress)
                    // A story reply shows its picture and only the text part, never the url.
                    if (story != null) {
                        MediaContent(story.storyImageUrl, fg, open, onLongPress)
                        Text(story.text, color = fg, fontSize = 15.sp)
                    } else if (!content.isNullOrBlank()) {
                        // Links use white on own bubbles, where the brand blue would not show.
                        val linkColor = if (isMine) Color.White else FennotroBlue
                        val text = buildAnnotatedString {
                            // Text between links is appended verbatim. Each link gets a Url
                            // annotation whose listener calls browse, so a tap opens the in-app
                            // browser instead of the default handler.
                            var last = 0
                            WEB_LINK.findAll(content).forEach { m ->
                                append(content.substring(last, m.range.first))
                                withLink(LinkAnnotation.Url(m.value, androidx.compose.ui.text.TextLinkStyles(androidx.compose.ui.text.SpanStyle(color = linkColor, textDecoration = androidx.compose.ui.text.style.TextDecoration.Underline))) { browse(m.value) }) { append(m.value) }
                                // range.last is inclusive, so the next slice starts one past it.
                                last = m.range.last + 1
                            }
                            append(content.substring(last))
                        }
                        // Only the first web link in the text gets a preview card, placed below
                        // the text.
                        Text(text, color = fg, fontSize = 15.sp)
                        // A group invite has its own card (GroupLinkPreview).
                        if (extractGroupInviteCode(content) == null) WEB_LINK.find(content)?.let { LinkCard(it.value, fg, browse) }
                    }
                }
            }
            Row(Modifier.align(Alignment.End), verticalAlignment = Alignment.CenterVertically) {
                // timeLabel keeps only HH:mm, so a message from another day shows the time alone.
                Text(timeLabel(timestamp), color = fg.copy(alpha = 0.6f), fontSize = 10.sp)
                // Ticks appear only on your own messages. Pending wins over read, and read ticks
                // use a fixed light blue.
                if (isMine) Text(when { isPending -> " 🕓"; isRead -> " ✓✓"; else -> " ✓" }, color = if (isRead) Color(0xFF7DD3FC) else fg.copy(alpha = 0.6f), fontSize = 10.sp)
            }
        }
    }
}

/** "HH:mm" of a "yyyy-MM-dd HH:mm:ss" or ISO time; anything else as it came. */
private fun timeLabel(ts: String): String = Regex("""\d{4}-\d{2}-\d{2}[ T](\d{2}:\d{2})""").find(ts)?.groupValues?.get(1) ?: ts

// A long press on the media reaches the message's sheet, which the media's own tap would hide.
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun MediaContent(url: String, fg: Color, open: (String) -> Unit, onLongPress: (() -> Unit)?) {
    // Feeds both the choice of view and the label shown below.
    val kind = mediaKind(url)
    // e2e:// media is opened on this device first; the file then stands in for the url.
    val local by produceState<String?>(if (E2EMedia.isE2E(url)) null else url, url) {
        // Keyed on url, so a new url starts the lookup again. Until it finishes, or if it fails,
        // local stays null: an image draws nothing and taps do nothing.
        if (E2EMedia.isE2E(url)) value = withContext(Dispatchers.IO) { runCatching { E2EMedia.localFile(url)?.let { Uri.fromFile(it).toString() } }.getOrNull() }
    }
    // A local file uri is used as it is, and a server path goes through fullUrl.
    val model = local?.let { if (it.startsWith("file:")) it else fullUrl(it) }
    when (kind) {
        "image", "sticker" -> AsyncImage(model, if (kind == "sticker") "Figurinha" else "Foto",
            Modifier.sizeIn(maxWidth = 240.dp, maxHeight = 280.dp).then(if (kind == "sticker") Modifier.size(140.dp) else Modifier)
                .clip(RoundedCornerShape(10.dp)).combinedClickable(onLongClick = onLongPress) { local?.let(open) }, contentScale = ContentScale.Fit)
        else -> Row(Modifier.combinedClickable(onLongClick = onLongPress) { local?.let(open) }.padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(when (kind) { "audio" -> "▶ 🎤"; "video" -> "▶ 🎬"; else -> "📄" }, color = fg, fontSize = 18.sp)
            Spacer(Modifier.width(8.dp))
            // A document is named by the url's last segment, percent-decoded, so
            // ".../Meu%20arquivo.pdf" shows "Meu arquivo.pdf"; for an e2e url the name comes from
            // the e2e url, not from the local file.
            Text(when (kind) { "audio" -> "Áudio"; "video" -> "Vídeo"; else -> Uri.decode(url.substringAfterLast('/')).ifBlank { "Documento" } },
                color = fg, fontSize = 14.sp, maxLines = 1)
        }
    }
}

/** The card of a web link (title, description, picture): from the store, else the server's preview, kept by the store's retry rule. */
@Composable
private fun LinkCard(url: String, fg: Color, browse: (String) -> Unit) {
    // Starts from the store's cached preview. The fetch runs only when nothing is cached and
    // canRetry allows it.
    val preview by produceState(LinkPreviewStore.get(url), url) {
        if (value != null || !LinkPreviewStore.canRetry(url)) return@produceState
        val fetched = runCatching { ApiClient.api.getLinkPreview(url) }.getOrNull()
        // A good preview is stored and shown. A failed reply, or an exception turned into null, is
        // reported to markFailed instead.
        if (fetched?.ok == true) { LinkPreviewStore.put(url, fetched); value = fetched } else LinkPreviewStore.markFailed(url)
    }
    // No preview yet, or none at all, means no card.
    val card = preview ?: return
    Column(Modifier.padding(top = 4.dp).fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(fg.copy(alpha = 0.12f)).clickable { browse(url) }.padding(8.dp)) {
        card.image?.let { AsyncImage(it, null, Modifier.fillMaxWidth().height(120.dp).clip(RoundedCornerShape(6.dp)), contentScale = ContentScale.Crop) }
        card.title?.let { Text(it, color = fg, fontWeight = FontWeight.SemiBold, fontSize = 14.sp, maxLines = 2) }
        card.description?.let { Text(it, color = fg.copy(alpha = 0.8f), fontSize = 12.sp, maxLines = 3) }
    }
}

/** A "\u0002poll\u0002question\u0002option…" message: options with their votes; a tap votes. */
@Composable
private fun PollContent(content: String, messageId: Long, fg: Color) {
    val fields = content.split("\u0002")
    // The options are the fields from index 3 on.
    val options = fields.drop(3)
    // Keyed on messageId, so a bubble reused for another message starts with no votes.
    val votes = remember(messageId) { mutableStateOf<List<PollVoter>>(emptyList()) }
    val scope = rememberCoroutineScope()
    // Votes are loaded once per messageId under the "group" kind. On failure the list stays as it
    // was.
    LaunchedEffect(messageId) { runCatching { votes.value = ApiClient.api.getPollVotes("group", messageId).votes ?: emptyList() } }
    Column {
        Text("📊 " + fields.getOrElse(2) { "" }, color = fg, fontWeight = FontWeight.Bold, fontSize = 15.sp)
        options.forEach { option ->
            val count = votes.value.count { it.option == option }
            Row(Modifier.fillMaxWidth().padding(top = 4.dp).clip(RoundedCornerShape(8.dp)).background(fg.copy(alpha = 0.12f))
                .clickable { scope.launch { runCatching { ApiClient.api.submitPollVote(PollVoteRequest("group", messageId, option)); votes.value = ApiClient.api.getPollVotes("group", messageId).votes ?: emptyList() } } }
                .padding(horizontal = 10.dp, vertical = 6.dp)) {
                Text(option, color = fg, fontSize = 14.sp, modifier = Modifier.weight(1f))
                Text("$count", color = fg, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

/** The card of a group invite link: the group's picture, name and members, loaded from the code; a tap opens it. */
@Composable
fun GroupLinkPreview(inviteCode: String, alignEnd: Boolean, onClick: () -> Unit) {
    // Loaded once per invite code. Until it arrives, or on failure, the card shows placeholder
    // texts and a "#" avatar.
    val group by produceState<Group?>(null, inviteCode) { value = runCatching { ApiClient.api.getGroupByInviteCode(inviteCode).group }.getOrNull() }
    Card(onClick = onClick, modifier = Modifier.widthIn(max = 260.dp), shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = if (alignEnd) FennotroBlue.copy(alpha = 0.15f) else MaterialTheme.colorScheme.surfaceVariant)) {
        Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Avatar(group?.avatar_url, group?.name ?: "#", 40.dp)
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f, fill = false)) {
                Text(group?.name ?: "Convite para grupo", fontWeight = FontWeight.SemiBold, fontSize = 15.sp, maxLines = 1)
                // The member count appears only once the group is loaded; before that the card
                // asks for a tap.
                Text(group?.let { "${it.member_count} membros" } ?: "Toque para ver", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Spacer(Modifier.height(2.dp))
                Text("Entrar no grupo", color = FennotroBlue, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}
