/*
 * Shows the user's joined groups with a local text filter and, once the query reaches two
 * characters, a server search for public groups they have not joined. The joined list is fetched
 * once on entry and again on pull-to-refresh. Typing in the same field both filters that list and
 * restarts the public search. Tapping a joined group calls onOpenGroup straight away. Tapping a
 * public result opens a preview sheet whose join call, or its paywall, ends in that same
 * onOpenGroup callback.
 */
package com.fennotro.app.ui.groups

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Public
import androidx.compose.material3.Badge
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import com.fennotro.app.data.api.ApiClient
import com.fennotro.app.data.api.GroupPaywall
import com.fennotro.app.data.model.Group
import com.fennotro.app.ui.components.Avatar
import com.fennotro.app.ui.theme.FennotroBlue
import com.fennotro.app.util.fullUrl

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GroupsScreen(
    onOpenGroup: (Int, String, String) -> Unit,
    onCreateGroup: () -> Unit = {},
) {
    // Both the public search and pull-to-refresh run in this scope rather than an effect's scope,
    // so they outlive a restart of the LaunchedEffect that started them.
    val scope = rememberCoroutineScope()
    var groups by remember { mutableStateOf<List<Group>>(emptyList()) }
    // Starts true so the first frame shows a spinner rather than the empty-list message before the
    // first fetch has answered.
    var loading by remember { mutableStateOf(true) }
    // Kept apart from loading so a pull-to-refresh keeps the current rows on screen instead of
    // swapping them for the full-width spinner.
    var refreshing by remember { mutableStateOf(false) }
    // Set when the last load failed, so an empty list says so instead of claiming no groups.
    var loadFailed by remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }

    // Group discovery state
    var publicResults by remember { mutableStateOf<List<Group>>(emptyList()) }
    var publicLoading by remember { mutableStateOf(false) }
    // A non-null value shows PublicGroupJoinSheet for that group; setting it back to null removes
    // the sheet.
    var joinSheetGroup by remember { mutableStateOf<Group?>(null) }
    // Holds the running search so the next query change can cancel it, since the job is not tied
    // to the effect.
    var searchJob by remember { mutableStateOf<Job?>(null) }

    // On failure, groups keeps whatever it held before, so a failed refresh leaves the old rows
    // visible. A null groups field in the response counts as an empty list.
    suspend fun load() {
        try { groups = ApiClient.api.getGroups().groups ?: emptyList(); loadFailed = false } catch (_: Exception) { loadFailed = true }
    }
    // Keyed on Unit, so this runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { loading = true; load(); loading = false }

    // Public search
    LaunchedEffect(query) {
        // Cancelling first stops an older, slower response from overwriting results for the newer
        // query. For example, "ca" answering after "cas" would otherwise show the wrong list.
        searchJob?.cancel()
        // One-character or empty queries send no request and clear any earlier results; "g" clears
        // the list, and "gr" searches.
        if (query.length < 2) {
            publicResults = emptyList()
            publicLoading = false
            return@LaunchedEffect
        }
        searchJob = scope.launch {
            publicLoading = true
            try {
                val all = ApiClient.api.searchPublicGroups(query).groups ?: emptyList()
                // Uses the joined list as it stands when the response arrives, not when the query
                // was typed.
                val joinedIds = groups.map { it.id }.toSet()
                publicResults = all.filter { it.id !in joinedIds }
            } catch (_: Exception) { publicResults = emptyList() }
            publicLoading = false
        }
    }

    // Case-insensitive substring match. An empty query matches every group, so with no query the
    // whole joined list shows, and "FAM" matches "Família".
    val filtered = groups.filter { it.name.contains(query, ignoreCase = true) }
    // Discovery is checked against the joined list as it stands now, so a group loaded or joined
    // after its search came back is not shown (and keyed) a second time.
    val discovered = publicResults.filter { p -> groups.none { it.id == p.id } }

    Scaffold(
        topBar = { TopAppBar(title = { Text("Grupos", fontWeight = FontWeight.Bold) }) },
        floatingActionButton = {
            FloatingActionButton(
                onClick = onCreateGroup,
                containerColor = FennotroBlue,
                contentColor = Color.White
            ) {
                androidx.compose.material3.Icon(
                    androidx.compose.material.icons.Icons.Default.Add,
                    contentDescription = "Criar grupo"
                )
            }
        }
    ) { inner ->
        PullToRefreshBox(isRefreshing = refreshing, onRefresh = { scope.launch { refreshing = true; load(); refreshing = false } },
            modifier = Modifier.fillMaxSize().padding(inner)) {
            LazyColumn(Modifier.fillMaxSize()) {
                item {
                    OutlinedTextField(
                        value = query, onValueChange = { query = it },
                        placeholder = { Text("Pesquisar grupos") },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(12.dp),
                        shape = RoundedCornerShape(20.dp),
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    )
                }
                // The spinner needs both conditions, so it only appears while nothing can be
                // listed. During a refresh loading stays false and the existing rows remain.
                if (loading && filtered.isEmpty()) {
                    item { Box(Modifier.fillMaxWidth().padding(50.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() } }
                }
                // Shown after loading whenever the filter leaves nothing. The wording depends only
                // on loadFailed, not on whether a query caused the emptiness.
                if (filtered.isEmpty() && !loading) {
                    item {
                        Box(Modifier.fillMaxWidth().padding(50.dp), contentAlignment = Alignment.Center) {
                            Text(if (loadFailed) "Não foi possível carregar os grupos" else "Ainda não estás em nenhum grupo", color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f), textAlign = TextAlign.Center)
                        }
                    }
                }
                // Row keys are group ids, so a row keeps its state when the list is reloaded or
                // refiltered.
                if (filtered.isNotEmpty()) {
                    items(filtered, key = { it.id }) { g ->
                        GroupRow(g) { onOpenGroup(g.id, g.name, g.avatar_url ?: "") }
                    }
                }

                // ── Discovery section ──
                if (query.length >= 2) {
                    // The header stays visible for the whole time the query has two or more
                    // characters, including while results load or when none came back.
                    item {
                        HorizontalDivider(Modifier.padding(top = 8.dp))
                        Spacer(Modifier.height(8.dp))
                        SectionLabel("Descobrir Grupos")
                    }
                    when {
                        // The spinner replaces both the results and the empty message while a
                        // search is in flight, so stale results are never shown under a new query.
                        publicLoading -> item {
                            Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                                CircularProgressIndicator(modifier = Modifier.size(20.dp))
                            }
                        }
                        // Also reached when every returned group has already been joined, because
                        // discovered drops those ids.
                        discovered.isEmpty() -> item {
                            Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 8.dp)) {
                                Text("Não encontraste outros grupos públicos",
                                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.65f), fontSize = 14.sp)
                            }
                        }
                        else -> items(discovered, key = { it.id }) { g ->
                            GroupRow(g, isPublic = true) { joinSheetGroup = g }
                        }
                    }
                }
            }
        }
    }

    // Join sheet
    joinSheetGroup?.let { g ->
        PublicGroupJoinSheet(
            group = g,
            onDismiss = { joinSheetGroup = null },
            onJoined = {
                joinSheetGroup = null
                onOpenGroup(g.id, g.name, g.avatar_url ?: "")
            }
        )
    }
}

/**
 * Small blue caption used for section headings, here only above the discovery results.
 */
@Composable private fun SectionLabel(label: String) {
    Text(
        label,
        fontSize = 12.sp,
        color = FennotroBlue,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp)
    )
}

/**
 * Shared by joined and public rows. isPublic adds a globe icon after the name and suppresses the
 * unread badge.
 */
@Composable internal fun GroupRow(g: Group, isPublic: Boolean = false, onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // When fullUrl yields null, Avatar gets an empty string together with the group name.
        Avatar(fullUrl(g.avatar_url) ?: "", g.name, 48.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(g.name, fontWeight = FontWeight.SemiBold, fontSize = 16.sp)
                if (isPublic) {
                    Spacer(Modifier.width(4.dp))
                    androidx.compose.material3.Icon(
                        imageVector = androidx.compose.material.icons.Icons.Default.Public,
                        contentDescription = null,
                        modifier = Modifier.size(14.dp),
                        tint = FennotroBlue
                    )
                }
            }
            // Builds a subtitle such as "12 membros · Caminhadas ao sábado"; the separator and
            // text are left out when the description is null or blank. One line, ellipsized.
            Text(
                g.member_count.toString() + " membros" + (if (!g.description.isNullOrBlank()) " · ${g.description}" else ""),
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                fontSize = 14.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // A null unread count is treated as 0, so the badge appears only for joined groups with at
        // least one unread item.
        if (!isPublic && (g.unread ?: 0) > 0) {
            Spacer(Modifier.width(8.dp))
            Badge { Text("${g.unread}") }
        }
    }
}

// ════════════════════════════════════════════════════════════════
// Public group join/preview sheet
// ════════════════════════════════════════════════════════════════

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PublicGroupJoinSheet(group: Group, onDismiss: () -> Unit, onJoined: () -> Unit) {
    // Owns the join request, so the request's lifetime is tied to the sheet's composition rather
    // than the screen's.
    val scope = rememberCoroutineScope()
    // Skipping the half-expanded state opens the sheet at full height, so the button below the
    // description and rules is reachable without dragging.
    val sheet = androidx.compose.material3.rememberModalBottomSheetState(skipPartiallyExpanded = true)
    var joining by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // A paid group answers the join with 402; its paywall opens over the sheet.
    var paywall by remember { mutableStateOf<GroupPaywall?>(null) }
    // On payment it closes the dialog and calls onJoined, which in GroupsScreen clears
    // joinSheetGroup and opens the group. Dismissing only closes the dialog and leaves the sheet
    // open.
    paywall?.let { p -> GroupPaywallDialog(p, onPaid = { paywall = null; onJoined() }, onDismiss = { paywall = null }) }

    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheet) {
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .navigationBarsPadding()
                .padding(bottom = 24.dp)
        ) {
            // A fixed 150dp header, filled by the cover image when cover_url is non-blank and by a
            // blue gradient otherwise.
            Box(Modifier.fillMaxWidth().height(150.dp)) {
                if (!group.cover_url.isNullOrBlank()) {
                    AsyncImage(model = fullUrl(group.cover_url),
                        contentDescription = null, contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxSize())
                } else {
                    Box(Modifier.fillMaxSize().background(
                        Brush.linearGradient(listOf(Color(0xFF1565C0), Color(0xFF0D47A1)))
                    ))
                }
            }
            // The negative offset moves the avatar row up so it overlaps the bottom of the cover.
            // Offset shifts only where it is drawn, not the space it takes in the column.
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp).offset(y = (-20).dp),
                verticalAlignment = Alignment.Bottom
            ) {
                // The ring in the background colour separates the avatar from the cover behind it.
                Box(Modifier.size(64.dp).clip(CircleShape)
                    .border(3.dp, MaterialTheme.colorScheme.background, CircleShape),
                    contentAlignment = Alignment.TopStart) {
                    Avatar(fullUrl(group.avatar_url) ?: "", group.name, 64.dp)
                }
                Spacer(Modifier.width(10.dp))
                Column(Modifier.padding(bottom = 2.dp)) {
                    Text(group.name, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                    Text("${group.member_count} membros", color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.55f), fontSize = 13.sp)
                }
            }
            // Shifted up to close part of the gap the avatar row's offset leaves below it.
            Column(Modifier.padding(horizontal = 16.dp).offset(y = (-8).dp)) {
                if (!group.description.isNullOrBlank()) {
                    Text(group.description, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.8f), fontSize = 14.sp)
                    Spacer(Modifier.height(12.dp))
                }
                if (!group.rules.isNullOrBlank()) {
                    Text("Regras", color = FennotroBlue, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(4.dp))
                    Text(group.rules, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.75f), fontSize = 13.sp)
                    Spacer(Modifier.height(12.dp))
                }
                // error is a delegated state property, so Kotlin cannot smart-cast it, hence the
                // !! after the null check.
                if (error != null) {
                    Text(error!!, color = MaterialTheme.colorScheme.error, fontSize = 13.sp, fontStyle = FontStyle.Italic)
                    Spacer(Modifier.height(8.dp))
                }
                Button(
                    onClick = {
                        scope.launch {
                            // Setting joining disables the button, so repeated taps cannot send a
                            // second join while one is running, and it clears any earlier message.
                            joining = true; error = null
                            try {
                                // A public group is joined by its id; search results carry no
                                // invite code.
                                ApiClient.api.joinPublicGroup(group.id)
                                // joining is not reset on success because onJoined makes the
                                // parent remove this sheet.
                                onJoined()
                            } catch (e: Exception) {
                                // When paywallFrom yields a paywall, the dialog opens and no error
                                // text is shown. Otherwise the exception message, or "Erro ao
                                // entrar" if it has none, appears above the button. Either way the
                                // button is enabled again.
                                paywall = paywallFrom(e)
                                if (paywall == null) error = e.localizedMessage ?: "Erro ao entrar"
                                joining = false
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth(), enabled = !joining,
                    colors = androidx.compose.material3.ButtonDefaults.buttonColors(containerColor = FennotroBlue)
                ) {
                    // The button's label swaps to a small white spinner while joining is true.
                    if (joining) CircularProgressIndicator(strokeWidth = 2.dp, color = Color.White,
                        modifier = Modifier.size(18.dp))
                    else Text("Entrar no grupo", fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}
