package com.fennotro.app.ui.chats

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.Feedback
import androidx.compose.material.icons.filled.GifBox
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.InsertDriveFile
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fennotro.app.data.api.SearchUser
import com.fennotro.app.data.model.Conversation
import com.fennotro.app.data.ws.WebSocketManager
import com.fennotro.app.ui.components.Avatar
import com.fennotro.app.ui.stories.StoryViewerScreen
import com.fennotro.app.ui.theme.FennotroBlue
import com.fennotro.app.util.LocalStrings
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatsScreen(
    onOpenChat: (userId: Int, name: String, avatar: String) -> Unit,
    onThemeChange: (Boolean) -> Unit = {},
    onLanguageChange: (String) -> Unit = {},
    currentLanguage: String = "pt",
    currentDark: Boolean? = null,
    myId: Int = 0,
    reloadKey: Int = 0,
    myName: String? = null
) {
    val s = com.fennotro.app.util.LocalStrings.current
    val context = androidx.compose.ui.platform.LocalContext.current
    val showFeedback = remember { mutableStateOf(false) }
    val cache = remember { com.fennotro.app.data.MessageCache.get(context) }
    val scope = rememberCoroutineScope()
    // Start from cache — instant display, no spinner
    var conversations by remember { mutableStateOf(cache.getConversations()) }
    // The spinner is shown only while the first load runs on an empty cache.
    var loading    by remember { mutableStateOf(true) }  // only for first-ever open
    var isRefreshing by remember { mutableStateOf(false) }
    var query      by remember { mutableStateOf("") }
    var searchResults by remember { mutableStateOf<List<SearchUser>>(emptyList()) }
    var searchJob  by remember { mutableStateOf<kotlinx.coroutines.Job?>(null) }
    // Maps a sender id to the ready-made typing label for that sender.
    var typingMap by remember { mutableStateOf<Map<Int, String>>(emptyMap()) } // userId -> "Fulano está digitando..."
    // Holds one timer per sender. It is a plain map because changes to it never need to trigger
    // recomposition.
    val typingJobs = remember { mutableMapOf<Int, kotlinx.coroutines.Job>() }

    var storyUser by remember { mutableStateOf<Triple<Int,String,String>?>(null) } // userId, name, avatar
    var convToHide by remember { mutableStateOf<Conversation?>(null) }

    // Fetches the conversation list from the API and stores it in the cache
    suspend fun load() {
        try {
            val res = com.fennotro.app.data.api.ApiClient.api.getConversations()
            // A null list from the API is treated as empty, which clears both the screen and the
            // cache. Any exception leaves the current list and the cache untouched.
            conversations = res.conversations ?: emptyList()
            cache.saveConversations(conversations)
        } catch (_: Exception) {}
    }

    // Fetch from API — on first open and whenever reloadKey changes
    LaunchedEffect(reloadKey) {
        // The spinner appears only when the cache returned nothing. Otherwise the cached list
        // stays on screen while the API call runs.
        loading = conversations.isEmpty() // spinner only if never cached
        load()
        loading = false
    }

    // WS: typing + lastMessage updates
    LaunchedEffect(Unit) {
        WebSocketManager.events.collect { json ->
            try {
                val type     = json.getString("type")
                val senderId = json.optInt("sender_id")

                when (type) {
                    "typing" -> {
                        // The name comes from the conversation list as it is when the event
                        // arrives. A sender who is not in the list falls back to the default
                        // typing label.
                        val name = conversations.firstOrNull { it.userId == senderId }?.name ?: s.chatsTypingDefault
                        typingMap = typingMap + (senderId to s.chatsTypingIs(name))
                        // Each new typing event cancels the earlier timer for that sender, so the
                        // label disappears 3 seconds after the latest event and not after the
                        // first one.
                        typingJobs[senderId]?.cancel()
                        typingJobs[senderId] = scope.launch {
                            // The timer runs in the screen scope rather than the collector. That
                            // way the 3-second wait never blocks the next websocket event from
                            // being handled.
                            delay(3000); typingMap = typingMap - senderId
                        }
                    }
                    "stop_typing" -> {
                        typingMap = typingMap - senderId
                        // Cancelling the timer here keeps an old timer from removing a label that
                        // a later typing event added again.
                        typingJobs[senderId]?.cancel()
                    }
                    "message" -> {
                        // Update conversation preview + unread
                        val updated = conversations.map { c ->
                            if (c.userId == senderId) {
                                val text = json.optString("text_content","")
                                val img  = json.optString("image_url","")
                                c.copy(
                                    lastMessage = if (img.isNotEmpty()) null else text.ifEmpty { null },
                                    lastImageUrl = img.ifEmpty { null },
                                    lastAt      = json.optString("created_at"),
                                    unread      = c.unread + 1
                                )
                            } else c
                        }
                        // Move sender to top
                        val top = updated.firstOrNull { it.userId == senderId }
                        // The sender's row is placed first and keeps its updated fields. The other
                        // rows keep their order.
                        conversations = if (top != null)
                            listOf(top) + updated.filter { it.userId != senderId }
                        else updated
                        cache.saveConversations(conversations)
                    }
                    "delete_message", "delete_for_me_sender" -> {
                        // Mensagem apagada → atualiza o preview da conversa
                        // na lista de chats.
                        val convId = json.optInt("recipient_id")
                        val updated = conversations.map { c ->
                            if (c.userId == convId) {
                                val lastType = c.lastMsgType ?: ""
                                // A preview counts as terminal when it is a document, judged by
                                // the "document:" type prefix or a doc path in the URL. Terminal
                                // previews are cleared completely. Every other preview is replaced
                                // with the deleted-message text and keeps its media URL.
                                val isTerminal = lastType.startsWith("document:")
                                    || c.lastImageUrl?.contains("/doc/") == true
                                    || c.lastImageUrl?.contains("/document/") == true
                                c.copy(
                                    lastMessage  = if (isTerminal) null else s.ongoingDeleted,
                                    lastImageUrl = if (isTerminal) null else c.lastImageUrl
                                )
                            } else c
                        }
                        conversations = updated
                        cache.saveConversations(updated)
                    }
                }
            } catch (_: Exception) {}
        }
    }

    // Search
    LaunchedEffect(query) {
        searchJob?.cancel()
        // Queries shorter than 2 characters clear the results and make no request. The job started
        // for the previous query is cancelled first, so an older result cannot overwrite a newer
        // one.
        if (query.length < 2) { searchResults = emptyList(); return@LaunchedEffect }
        searchJob = scope.launch {
            searchUsers(query) { searchResults = it }
        }
    }

    // The user's own conversation is always excluded here, because it is reached through the fixed
    // saved-messages row instead. Name matching ignores case.
    val filtered = if (query.isBlank()) conversations.filter { it.userId != myId }
        else conversations.filter {
        it.name.contains(query, true) && it.userId != myId
    }

    // Story viewer (full screen overlay)
    if (storyUser != null) {
        StoryViewerScreen(
            storyUser!!.first, storyUser!!.second, storyUser!!.third,
            onClose = { storyUser = null }
        )
        // The viewer takes the whole screen, so nothing else is composed until onBack clears
        // storyUser.
        return // cobre toda a tela
    }

    if (showFeedback.value) {
        com.fennotro.app.ui.components.FeedbackSheet(
            userName = myName,
            onBack = { showFeedback.value = false }
        )
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(myName ?: "", fontWeight = FontWeight.ExtraBold, fontSize = 22.sp) },
                actions = {
                    IconButton(onClick = { showFeedback.value = true }) {
                        Icon(Icons.Default.Feedback, null)
                    }
                }
            )
        }
    ) { padding ->
        PullToRefreshBox(
            isRefreshing = isRefreshing,
            onRefresh = {
                isRefreshing = true
                scope.launch {
                    // load() swallows its own errors, so the refresh indicator is always reset
                    // afterwards.
                    load()
                    isRefreshing = false
                }
            },
            modifier = Modifier.fillMaxSize().padding(padding)
        ) {
        when {
            loading -> {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = FennotroBlue)
                }
            }
            else -> {
                LazyColumn(modifier = Modifier.fillMaxSize()) {
                    // Search bar
                    item {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 16.dp, vertical = 8.dp)
                                .height(48.dp)
                                .clip(RoundedCornerShape(24.dp))
                                .background(MaterialTheme.colorScheme.surfaceVariant),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(Icons.Default.Search, null, Modifier.padding(horizontal = 12.dp).size(20.dp), tint = MaterialTheme.colorScheme.onSurface.copy(alpha=.5f))
                            BasicTextField(
                                value = query,
                                onValueChange = { query = it },
                                modifier = Modifier.fillMaxWidth().padding(end = 12.dp),
                                textStyle = androidx.compose.ui.text.TextStyle(
                                    color = MaterialTheme.colorScheme.onSurface,
                                    fontSize = 15.sp
                                ),
                                decorationBox = { inner ->
                                    if (query.isEmpty()) Text(s.chatsSearchHint, fontSize = 15.sp, color = MaterialTheme.colorScheme.onSurface.copy(alpha=.4f))
                                    inner()
                                }
                            )
                        }
                    }

                    // Saved Messages — fixed at top (chat with myself)
                    item {
                        SavedMessagesRow(
                            onClick = { onOpenChat(myId, "Mensagens para você", "") }
                        )
                        // Divider below Saved Messages
                        HorizontalDivider(color = MaterialTheme.colorScheme.surfaceVariant, thickness = 0.5.dp)
                    }

                    // Search results section
                    if (query.isNotBlank() && searchResults.isNotEmpty()) {
                        item {
                            SearchSectionHeader()
                        }
                        items(searchResults) { user ->
                            SearchUserRow(user) {
                                onOpenChat(user.id, user.display_name, user.avatar_url ?: "")
                            }
                        }
                        item { HorizontalDivider() }
                    }

                    // Conversations — but when searching, filter by name only (no API call needed)
                    items(filtered, key = { it.userId }) { conv ->
                        ConversationRow(
                            conversation = conv,
                            typingText = typingMap[conv.userId],
                            myId = myId,
                            onClick = {
                                // Optimistic: zero unread immediately in the UI
                                val updated = conversations.map { c ->
                                    if (c.userId == conv.userId) {
                                        // The unread count is reset only in memory and is not
                                        // written to the cache. A later load or cache read can
                                        // bring back the server's count.
                                        c.copy(unread = 0)
                                    } else c
                                }
                                conversations = updated
                                onOpenChat(conv.userId, conv.name, conv.avatar ?: "")
                            },
                            onLongClick = { convToHide = conv },
                            onStoryClick = { storyUser = Triple(conv.userId, conv.name, conv.avatar ?: "") }
                        )
                    }
                }
            }
        }  // end when
        }  // end PullToRefreshBox
    }

    // Hide conversation dialog
    convToHide?.let { conv ->
        AlertDialog(
            onDismissRequest = { convToHide = null },
            title = { Text(conv.name) },
            text = {},
            confirmButton = {
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    // Hide — only on my side
                    TextButton(onClick = {
                        scope.launch {
                            try {
                                com.fennotro.app.data.api.ApiClient.api.hideConversation(
                                    mapOf("user_id" to conv.userId)
                                )
                                // Hide removes the row from memory only, so the cache can still
                                // hold it until the next successful load. Delete also writes the
                                // cache.
                                conversations = conversations.filter { it.userId != conv.userId }
                            } catch (_: Exception) {}
                            // The dialog closes whether or not the request succeeded. On failure
                            // the row stays in the list.
                            convToHide = null
                        }
                    }) { Text(LocalStrings.current.chatsHideAction) }
                    // Delete for everyone
                    TextButton(onClick = {
                        scope.launch {
                            try {
                                com.fennotro.app.data.api.ApiClient.api.deleteConversation(
                                    mapOf("user_id" to conv.userId)
                                )
                                conversations = conversations.filter { it.userId != conv.userId }
                                // The cache is saved only after the API call succeeds. A failed
                                // delete therefore leaves both the list and the cache as they
                                // were.
                                cache.saveConversations(conversations)
                            } catch (_: Exception) {}
                            convToHide = null
                        }
                    }) { Text(LocalStrings.current.chatsDeleteAction, color = Color(0xFFE53935)) }
                }
            },
            dismissButton = {
                TextButton(onClick = { convToHide = null }) { Text(LocalStrings.current.commonCancel) }
            }
        )
    }
}

@Composable
private fun SavedMessagesRow(
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier.size(48.dp).background(FennotroBlue, CircleShape),
            contentAlignment = Alignment.Center
        ) {
            Icon(Icons.Default.Bookmark, null, modifier = Modifier.size(24.dp), tint = Color.White)
        }
        Spacer(Modifier.width(12.dp))
        Column {
            Text("Mensagens para você", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Text("Notas, senhas, links e anotações pessoais", fontSize = 13.sp,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha=.5f),
                maxLines = 1, overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis)
        }
    }
}

@Composable
private fun SearchSectionHeader() {
    Text("Usuários encontrados",
        modifier = Modifier.padding(horizontal=16.dp, vertical=8.dp),
        color = MaterialTheme.colorScheme.onSurface.copy(alpha=.5f),
        fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
}

@Composable
private fun SearchUserRow(user: com.fennotro.app.data.api.SearchUser, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal=16.dp, vertical=12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Avatar(url = user.avatar_url, name = user.display_name, size = 48.dp)
        Spacer(Modifier.width(12.dp))
        Column {
            Text(user.display_name, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            if (!user.username.isNullOrBlank()) Text("@${user.username}", fontSize=13.sp, color=MaterialTheme.colorScheme.onSurface.copy(alpha=.5f))
        }
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun ConversationRow(
    conversation: Conversation,
    typingText: String?,
    myId: Int = 0,
    onClick: () -> Unit,
    onLongClick: () -> Unit = {},
    onStoryClick: () -> Unit = {}
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .combinedClickable(onClick = onClick, onLongClick = onLongClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Avatar with story ring + optional online dot
        Box(
            modifier = if (conversation.hasStory == 1)
                Modifier.clickable { onStoryClick() } else Modifier,
            contentAlignment = Alignment.TopStart
        ) {
            Avatar(conversation.avatar, conversation.name, 48.dp,
                hasStory = conversation.hasStory == 1)
            // The online dot is drawn after the avatar, so it sits on top of the avatar's bottom
            // corner.
            if (conversation.isOnline == 1) {
                Box(Modifier
                    .size(13.dp)
                    .align(Alignment.BottomEnd)
                    .background(Color(0xFF44BB44), CircleShape))
            }
        }

        Spacer(Modifier.width(12.dp))

        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = conversation.name,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold
                )
                // Verified
                if (conversation.isVerified == 1) {
                    Spacer(Modifier.width(3.dp))
                    Icon(Icons.Default.Verified, null,
                        modifier = Modifier.size(14.dp),
                        tint = if (conversation.verifiedType == "business")
                            Color(0xFFFFAA00) else FennotroBlue)
                }
                // VIP star
                if (conversation.tier == "vip") {
                    Spacer(Modifier.width(3.dp))
                    Icon(Icons.Default.Star, null,
                        modifier = Modifier.size(13.dp), tint = Color(0xFFFFD700))
                }
                // The weighted spacer pushes the time to the end of the row whatever the length of
                // the name.
                Spacer(Modifier.weight(1f))
                conversation.lastAt?.let { raw ->
                    Text(
                        text = formatRelativeTime(raw),
                        fontSize = 12.sp,
                        color = if (conversation.unread > 0) FennotroBlue
                                else MaterialTheme.colorScheme.onSurface.copy(alpha=.5f)
                    )
                }
            }

            Row(verticalAlignment = Alignment.CenterVertically) {
                // An id of 0 means the current user is not known. Without the myId != 0 guard, a
                // conversation whose lastSenderId is 0 would wrongly show delivery ticks.
                val lastSentByMe = conversation.lastSenderId != null && conversation.lastSenderId == myId && myId != 0
                val lastRead = conversation.lastIsRead == 1
                // While someone is typing, the ticks are hidden so the typing text takes the whole
                // preview row.
                if (lastSentByMe && typingText == null) {
                    Icon(
                        if (lastRead) Icons.Filled.DoneAll else Icons.Filled.Done,
                        contentDescription = null,
                        modifier = Modifier.size(15.dp).padding(end = 3.dp),
                        tint = if (lastRead) Color(0xFFE53935) else MaterialTheme.colorScheme.onSurface.copy(alpha=.4f)
                    )
                }
                if (typingText != null) {
                    Text(
                        text = typingText,
                        fontSize = 13.sp,
                        color = FennotroBlue,
                        fontStyle = FontStyle.Italic,
                        maxLines = 1
                    )
                } else {
                    val msg = conversation.lastMessage
                    val imgUrl = conversation.lastImageUrl
                    if (msg != null && msg.startsWith("\u0002call\u0002")) {
                        // Third \u0002-separated field is the call type
                        val callType = msg.split("\u0002").getOrNull(2) ?: "voice"
                        val isVideo = callType == "video"
                        Icon(
                            if (isVideo) Icons.Default.Videocam else Icons.Default.Phone,
                            null, modifier = Modifier.size(14.dp),
                            tint = MaterialTheme.colorScheme.onSurface.copy(alpha=.5f)
                        )
                        Spacer(Modifier.width(3.dp))
                        Text(
                            text      = if (isVideo) "Vídeo chamada" else "Chamada de voz",
                            fontSize  = 13.sp,
                            color     = MaterialTheme.colorScheme.onSurface.copy(alpha=.6f),
                            maxLines  = 1,
                            overflow  = TextOverflow.Ellipsis
                        )
                    } else if (imgUrl != null && (imgUrl.contains("/audio/") || imgUrl.endsWith(".m4a") || imgUrl.endsWith(".mp3") || imgUrl.endsWith(".ogg"))) {
                        // Audio message
                        Icon(Icons.Default.Mic, null, modifier = Modifier.size(14.dp),
                            tint = MaterialTheme.colorScheme.onSurface.copy(alpha=.5f))
                        Spacer(Modifier.width(3.dp))
                        Text("Áudio", fontSize = 13.sp,
                            color = MaterialTheme.colorScheme.onSurface.copy(alpha=.6f), maxLines = 1)
                    } else if (imgUrl != null && (imgUrl.endsWith(".gif") || imgUrl.contains("gif"))) {
                        // GIF
                        Icon(Icons.Default.GifBox, null, modifier = Modifier.size(14.dp),
                            tint = MaterialTheme.colorScheme.onSurface.copy(alpha=.5f))
                        Spacer(Modifier.width(3.dp))
                        Text("GIF", fontSize = 13.sp,
                            color = MaterialTheme.colorScheme.onSurface.copy(alpha=.6f), maxLines = 1)
                    } else if (imgUrl != null && (imgUrl.contains("/doc/") || imgUrl.contains("/document/") || imgUrl.endsWith(".pdf") || imgUrl.endsWith(".docx") || imgUrl.endsWith(".xlsx"))) {
                        // Document
                        Icon(Icons.Default.InsertDriveFile, null, modifier = Modifier.size(14.dp),
                            tint = MaterialTheme.colorScheme.onSurface.copy(alpha=.5f))
                        Spacer(Modifier.width(3.dp))
                        Text("Documento", fontSize = 13.sp,
                            color = MaterialTheme.colorScheme.onSurface.copy(alpha=.6f), maxLines = 1)
                    } else if (imgUrl != null && (imgUrl.endsWith(".mp4") || imgUrl.endsWith(".mov") || imgUrl.endsWith(".webm") || imgUrl.endsWith(".3gp") || imgUrl.contains("/video/"))) {
                        // Video (not GIF)
                        Icon(Icons.Default.Videocam, null, modifier = Modifier.size(14.dp),
                            tint = MaterialTheme.colorScheme.onSurface.copy(alpha=.5f))
                        Spacer(Modifier.width(3.dp))
                        Text("Vídeo", fontSize = 13.sp,
                            color = MaterialTheme.colorScheme.onSurface.copy(alpha=.6f), maxLines = 1)
                    } else if (imgUrl != null) {
                        // Image
                        Icon(Icons.Default.Image, null, modifier = Modifier.size(14.dp),
                            tint = MaterialTheme.colorScheme.onSurface.copy(alpha=.5f))
                        Spacer(Modifier.width(3.dp))
                        Text(
                            text = if (!msg.isNullOrBlank()) msg else "Imagem",
                            fontSize = 13.sp,
                            color = MaterialTheme.colorScheme.onSurface.copy(alpha=.6f),
                            maxLines = 1,
                            overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis
                        )
                    } else if (msg != null) {
                        Text(
                            text = msg,
                            fontSize = 13.sp,
                            color = MaterialTheme.colorScheme.onSurface.copy(alpha=.6f),
                            maxLines = 1,
                            overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis
                        )
                    }
                }
            }
        }

        // The badge appears only for a positive unread count.
        if (conversation.unread > 0) {
            Spacer(Modifier.width(8.dp))
            Badge(
                containerColor = FennotroBlue
            ) { Text("${conversation.unread}", color = Color.White) }
        }
    }
}

private fun formatRelativeTime(raw: String): String {
    return try {
        val fmt = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.getDefault())
        // Only the first 19 characters are parsed, so a value like "2024-01-01T10:00:00.000Z" is
        // read as "2024-01-01T10:00:00" and any fraction or zone suffix is dropped. The date is
        // then taken in the device's default zone, not UTC. If the text does not parse, the raw
        // string is shown unchanged.
        val date = fmt.parse(raw.take(19)) ?: return raw
        val diff = System.currentTimeMillis() - date.time
        // The thresholds are in milliseconds: under 60 000 shows "agora", under 3 600 000 shows
        // whole minutes (for example, 150 000 ms shows "2m"), under 86 400 000 shows the clock
        // time, and anything older shows day and month. A future timestamp gives a negative diff,
        // so it also shows "agora".
        when {
            diff < 60_000           -> "agora"
            diff < 3_600_000        -> "${diff / 60_000}m"
            diff < 86_400_000       -> java.text.SimpleDateFormat("HH:mm", java.util.Locale.getDefault()).format(date)
            else                    -> java.text.SimpleDateFormat("dd/MM", java.util.Locale.getDefault()).format(date)
        }
    } catch (_: Exception) { "" }
}
