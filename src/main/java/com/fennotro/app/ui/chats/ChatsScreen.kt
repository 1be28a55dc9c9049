/*
 * Shows the conversation list at once from the local cache, then reloads it from the API on first
 * composition and whenever reloadKey changes. WebSocket events and user searches write into the
 * same remembered state holders. ChatsScreen owns all the state and passes the MutableState
 * holders themselves, not their values, to helpers, so those helpers update the state that drives
 * recomposition. loadConversations replaces the shown list and the cache together, and the reload
 * effect, the pull-to-refresh gesture and the delete action all call it. ConversationRow draws one
 * entry, choosing a preview from the last message text and attachment URL, and formatRelativeTime
 * turns its timestamp into a short label.
 */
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
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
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
import com.fennotro.app.data.MessageCache
import com.fennotro.app.data.api.SearchUser
import com.fennotro.app.data.model.Conversation
import com.fennotro.app.data.ws.WebSocketManager
import com.fennotro.app.ui.components.Avatar
import com.fennotro.app.ui.stories.StoryViewerScreen
import com.fennotro.app.ui.theme.FennotroBlue
import com.fennotro.app.util.LocalStrings
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * myId is used twice: to drop the user's own conversation from the list, and to decide in
 * ConversationRow whether the last message was sent by this user. With the default 0, no read
 * ticks are shown.
 */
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
    // remember keeps a single cache reference across recompositions, so every load and save below
    // works on the same object.
    val cache = remember { com.fennotro.app.data.MessageCache.get(context) }
    // This scope is tied to the composition. The refresh and delete coroutines launched from it,
    // and the scope handed to the event collector, are cancelled when ChatsScreen leaves
    // composition.
    val scope = rememberCoroutineScope()
    // Start from cache — instant display, no spinner
    val conversationsState = remember { mutableStateOf(cache.getConversations()) }
    // Assigning conversations writes conversationsState.value. Writes from loadConversations and
    // the event collector land in the same holder and recompose this screen.
    var conversations by conversationsState
    val loadingState = remember { mutableStateOf(true) }  // only for first-ever open
    // Starts true, but the reload effect resets it on each run: true only while the list is still
    // empty, then false once the load returns.
    var loading by loadingState
    // Separate from loading; it drives only the pull-to-refresh indicator.
    var isRefreshing by remember { mutableStateOf(false) }
    val queryState = remember { mutableStateOf("") }
    // Read-only here. Changes arrive through queryState, which is handed to ChatsScreenBoxContent.
    val query by queryState
    val searchResultsState = remember { mutableStateOf<List<SearchUser>>(emptyList()) }
    var searchResults by searchResultsState
    val typingMapState = remember { mutableStateOf<Map<Int, String>>(emptyMap()) } // userId -> "digitando..."
    // A plain map, not state, so changing it never causes a recomposition. remember keeps one map
    // per user id across recompositions for the event collector.
    val typingJobs = remember { mutableMapOf<Int, kotlinx.coroutines.Job>() }

    val storyUserState = remember { mutableStateOf<Triple<Int,String,String>?>(null) } // userId, name, avatar
    var storyUser by storyUserState
    // A non-null value opens the hide/delete dialog for that conversation. Cancel, dismiss and the
    // end of a delete set it back to null.
    val convToHideState = remember { mutableStateOf<Conversation?>(null) }
    var convToHide by convToHideState

    // Fetch from API — on first open and whenever reloadKey changes
    LaunchedEffect(reloadKey) {
        loading = conversations.isEmpty() // spinner only if never cached
        // loadConversations catches its own exceptions, so loading is always reset here. On
        // failure the cached list stays on screen.
        loadConversations(cache, conversationsState)
        loading = false
    }

    // WS: typing/recording labels, previews, unread counts, read ticks, reloads
    LaunchedEffect(Unit) {
        // The collector receives the holders and writes the list and typing labels directly. With
        // the Unit key it starts once when the screen enters composition and stops when the screen
        // leaves.
        WebSocketManager.events.collect(
            ConversationEventCollector(s, typingJobs, scope, cache, conversationsState, typingMapState)
        )
    }

    // Search
    LaunchedEffect(query) {
        // Queries shorter than 2 characters clear the results and make no request. A new query
        // restarts this effect, which cancels the search started for the previous one, so an
        // older result cannot overwrite a newer one.
        if (query.length < 2) { searchResults = emptyList(); return@LaunchedEffect }
        searchUsersDebounced(queryState, searchResultsState)
    }

    // The user's own id is always excluded. A blank query, including one of only spaces, shows
    // everything else; that same two-space query still passes the length check for the search
    // effect.
    val filtered = if (query.isBlank()) conversations.filter { it.userId != myId }
        else conversations.filter {
        // The match is a case-insensitive substring test on the name: the query "an" keeps both
        // "Ana" and "Joana".
        it.name.contains(query, true) && it.userId != myId
    }

    // Optimistic: zero the row's unread count in memory at once. It is not written to the cache,
    // so a later load or cache read can bring back the server's count.
    val openChat: (Int, String, String) -> Unit = { id, name, avatar ->
        conversations = conversations.map { c -> if (c.userId == id) c.copy(unread = 0) else c }
        onOpenChat(id, name, avatar)
    }

    // Story viewer (full screen overlay)
    if (storyUser != null) {
        // The triple unpacks as user id, name and avatar, in the order storyUserState was filled.
        StoryViewerScreen(
            storyUser!!.first, storyUser!!.second, storyUser!!.third,
            onClose = { storyUser = null }
        )
        // The viewer takes the whole screen, so nothing else is composed until onClose clears
        // storyUser.
        return // cobre toda a tela
    }

    // Unlike the story viewer, the feedback sheet is composed alongside the Scaffold instead of
    // replacing it. Its onBack clears the flag.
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
                        Icon(Icons.Default.Feedback, "Enviar feedback")
                    }
                    // Theme and language of the whole app.
                    var settingsOpen by remember { mutableStateOf(false) }
                    IconButton(onClick = { settingsOpen = true }) { Icon(Icons.Default.Settings, s.theme) }
                    DropdownMenu(expanded = settingsOpen, onDismissRequest = { settingsOpen = false }) {
                        // A null currentDark counts as light. The item then offers the dark theme,
                        // and clicking it calls onThemeChange(true).
                        val dark = currentDark == true
                        DropdownMenuItem(text = { Text("${s.theme}: ${if (dark) s.themeLight else s.themeDark}") },
                            onClick = { settingsOpen = false; onThemeChange(!dark) })
                        // The current language is filtered out, so the menu lists the other five.
                        // If currentLanguage matches none of the six codes, all six appear.
                        listOf("pt" to s.langPt, "en" to s.langEn, "es" to s.langEs, "fr" to s.langFr, "de" to s.langDe, "it" to s.langIt)
                            .filter { it.first != currentLanguage }
                            .forEach { (code, name) ->
                                DropdownMenuItem(text = { Text("${s.language}: $name") }, onClick = { settingsOpen = false; onLanguageChange(code) })
                            }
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
                    // loadConversations swallows its own errors, so the refresh indicator is always
                    // reset afterwards.
                    loadConversations(cache, conversationsState)
                    isRefreshing = false
                }
            },
            modifier = Modifier.fillMaxSize().padding(padding)
        ) {
            // filtered and openChat are recomputed on every recomposition of ChatsScreen. The
            // other arguments are holders, which the content reads and writes itself.
            ChatsScreenBoxContent(
                queryState, s, loadingState, conversationsState, myId, filtered, openChat,
                typingMapState, convToHideState, storyUserState, searchResultsState,
            )
        }  // end PullToRefreshBox
    }

    // Hide conversation dialog
    convToHide?.let { conv ->
        AlertDialog(
            onDismissRequest = ClearConvToHideAction(convToHideState),
            title = { Text(conv.name) },
            text = DeleteConfirmationText,
            confirmButton = {
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    // Hide — only on my side
                    TextButton(onClick = HideConversationAction(conv, scope, convToHideState, conversationsState, cache)) {
                        Text(LocalStrings.current.chatsHideAction)
                    }
                    // Delete the history for me: clear, hide, empty the local copy
                    TextButton(onClick = {
                        scope.launch {
                            // It runs before the reload in the same coroutine, so the list fetched
                            // afterwards reflects whatever the clear and hide achieved.
                            clearAndHideHistory(conv, cache)
                            // The server's list tells whether the row went: after a failed clear
                            // or hide it is still there, and the list and cache stay as they were.
                            loadConversations(cache, conversationsState)
                            // The dialog stays open until both suspend calls return. It is closed
                            // only after the new list has been applied.
                            convToHide = null
                        }
                    }) { Text(LocalStrings.current.chatsDeleteAction, color = Color(0xFFE53935)) }
                }
            },
            dismissButton = {
                TextButton(onClick = ClearConvToHideAction(convToHideState)) { Text(LocalStrings.current.commonCancel) }
            }
        )
    }
}

// Fetches the conversation list from the API and stores it in the cache
internal suspend fun loadConversations(cache: MessageCache, conversations: MutableState<List<Conversation>>) {
    // Any exception, including a network failure, leaves both the shown list and the cache
    // unchanged.
    try {
        val res = com.fennotro.app.data.api.ApiClient.api.getConversations()
        // A response whose conversations field is null becomes an empty list, and that empty list
        // is also saved, which empties the cache.
        conversations.value = res.conversations ?: emptyList()
        // The state is set before saving, so if saving throws, the shown list is newer than the
        // cached one.
        cache.saveConversations(conversations.value)
    } catch (_: Exception) {}
}

// The saved-messages entry (chat with myself) with the divider below it.
internal fun savedMessagesItem(onOpenChat: (Int, String, String) -> Unit, myId: Int): @Composable () -> Unit = {
    SavedMessagesRow(onClick = { onOpenChat(myId, "Mensagens para você", "") })
    HorizontalDivider(color = MaterialTheme.colorScheme.surfaceVariant, thickness = 0.5.dp)
}

/**
 * A fixed row with no data of its own. The 48 dp circle matches the avatar size used by the other
 * rows.
 */
@Composable
internal fun SavedMessagesRow(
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

/**
 * A header shown above the user search results, dimmed to half the surface text alpha.
 */
@Composable
internal fun SearchSectionHeader() {
    Text("Usuários encontrados",
        modifier = Modifier.padding(horizontal=16.dp, vertical=8.dp),
        color = MaterialTheme.colorScheme.onSurface.copy(alpha=.5f),
        fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
}

@Composable
internal fun SearchUserRow(user: com.fennotro.app.data.api.SearchUser, onClick: () -> Unit) {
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

/**
 * When typingText is not null, it replaces both the message preview and the read tick. Otherwise
 * the second line is chosen from lastMessage and lastImageUrl in a fixed order.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun ConversationRow(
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
            // The flags are Ints compared with 1, so any other value, including 0, counts as
            // false. When hasStory is 1, the Box has its own clickable, so a tap on the avatar
            // goes to onStoryClick rather than to the row's onClick.
            Avatar(conversation.avatar, conversation.name, 48.dp,
                hasStory = conversation.hasStory == 1)
            // The 13 dp dot is aligned to the bottom end of the Box and drawn over the avatar's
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
                // This weighted spacer pushes the time label to the right edge of the title row.
                Spacer(Modifier.weight(1f))
                // No time label is shown when lastAt is null. The label turns blue when there are
                // unread messages.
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
                // All three conditions are needed. With myId left at 0, or no known sender, the
                // tick is never shown, even for messages the user sent.
                val lastSentByMe = conversation.lastSenderId != null && conversation.lastSenderId == myId && myId != 0
                val lastRead = conversation.lastIsRead == 1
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
                    // The order of the branches matters: the call marker in the text is tested
                    // first, then the attachment URL is tested for audio, GIF, document, video and
                    // image. A URL that fits two tests takes the earlier one, so a path with
                    // "/audio/" that ends in ".gif" shows as audio.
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
                        // An image with a caption shows the caption; a null or blank caption shows
                        // the fixed label instead.
                        Text(
                            text = if (!msg.isNullOrBlank()) msg else "Imagem",
                            fontSize = 13.sp,
                            color = MaterialTheme.colorScheme.onSurface.copy(alpha=.6f),
                            maxLines = 1,
                            overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis
                        )
                    } else if (msg != null) {
                        // When both the text and the URL are null, the second line shows nothing,
                        // apart from a possible tick.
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

        // The badge appears only for a positive count. openChat sets the count to 0 in memory when
        // the row is opened, which hides it.
        if (conversation.unread > 0) {
            Spacer(Modifier.width(8.dp))
            Badge(
                containerColor = FennotroBlue
            ) { Text("${conversation.unread}", color = Color.White) }
        }
    }
}

/**
 * Returns "" when parsing throws and the raw string when the parser returns null. Each call builds
 * new SimpleDateFormat objects, so no formatter instance is shared between calls.
 */
private fun formatRelativeTime(raw: String): String {
    return try {
        val fmt = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.getDefault())
        // take(19) keeps only the pattern's length, so fractional seconds or a zone suffix are
        // dropped. The remaining time is read in the device's default time zone.
        val date = fmt.parse(raw.take(19)) ?: return raw
        val diff = System.currentTimeMillis() - date.time
        when {
            // Any difference under one minute shows "agora", including negative differences from
            // timestamps in the future.
            diff < 60_000           -> "agora"
            // Integer division rounds down: a difference of 150_000 ms gives 2, shown as "2m".
            diff < 3_600_000        -> "${diff / 60_000}m"
            // Under 24 hours the label is a clock time; anything older shows day and month without
            // a year.
            diff < 86_400_000       -> java.text.SimpleDateFormat("HH:mm", java.util.Locale.getDefault()).format(date)
            else                    -> java.text.SimpleDateFormat("dd/MM", java.util.Locale.getDefault()).format(date)
        }
    } catch (_: Exception) { "" }
}
