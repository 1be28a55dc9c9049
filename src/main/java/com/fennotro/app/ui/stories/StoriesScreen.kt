package com.fennotro.app.ui.stories

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.fennotro.app.data.api.ApiClient
import com.fennotro.app.data.api.OfficialStoryUser
import com.fennotro.app.data.model.Conversation
import com.fennotro.app.data.model.User
import com.fennotro.app.ui.components.Avatar
import com.fennotro.app.ui.theme.fennotroBlue
import com.fennotro.app.util.fullUrl
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StoriesScreen(
    currentUser: User,
    myId: Int,
    openStoryOf: Triple<Int, String, String>? = null,
    onStoryOpened: () -> Unit = {},
    onStoriesSeen: () -> Unit = {}
) {
    var conversations by remember { mutableStateOf<List<Conversation>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var showCreation by remember { mutableStateOf(false) }
    var pendingMedia by remember { mutableStateOf<PendingStoryMedia?>(null) }
    var ownStoryCount by remember { mutableIntStateOf(0) }
    var ownLastImageUrl by remember { mutableStateOf<String?>(null) }
    var viewing by remember { mutableStateOf<Triple<Int, String, String>?>(null) }
    var official by remember { mutableStateOf<OfficialStoryUser?>(null) }
    val scope = rememberCoroutineScope()

    // Each of the three requests fails on its own; an exception leaves that piece of state at its
    // previous value instead of aborting the others. For example, if getOfficialStories throws,
    // conversations and the own-story count still refresh.
    suspend fun load() {
        try {
            // Only conversations with hasStory == 1 become tiles; a null list from the API counts
            // as empty.
            conversations = (ApiClient.api.getConversations().conversations ?: emptyList()).filter { it.hasStory == 1 }
        } catch (_: Exception) {}
        try {
            official = ApiClient.api.getOfficialStories().user
        } catch (_: Exception) {}
        try {
            val r = ApiClient.api.getStories(myId)
            ownStoryCount = r.stories?.size ?: 0
            // The last story in the list gives the preview on the own tile; with no stories it
            // becomes null and StoryTile falls back to the avatar.
            ownLastImageUrl = r.stories?.lastOrNull()?.image_url
        } catch (_: Exception) {}
    }

    // Abrir directamente el visor de la historia indicada
    LaunchedEffect(openStoryOf) {
        if (openStoryOf != null) {
            // Runs again each time openStoryOf changes; onStoryOpened lets the caller clear its
            // request so the same story is not reopened after the viewer closes.
            viewing = openStoryOf
            onStoryOpened()
        }
    }

    LaunchedEffect(Unit) {
        // Runs once per entry into composition; later refreshes after publishing call load()
        // without showing the spinner.
        loading = true
        load()
        loading = false
    }

    if (viewing != null) {
        // Smart cast is unavailable on a delegated var, hence the !!; the null check above and
        // this destructuring run in the same composition, so viewing cannot change in between.
        val (uid, uname, uphoto) = viewing!!
        StoryViewerScreen(
            userId = uid, userName = uname, userPhoto = uphoto,
            isOwner = uid == myId,
            onClose = { viewing = null; onStoriesSeen() }
        )
        // Early return: while a story is open, the viewer replaces the whole screen, so neither
        // the caption overlay nor the grid is composed.
        return
    }

    // The caption overlay takes priority over the creation sheet and grid; picking media sets
    // showCreation to false first, so coming back from the overlay does not reopen the sheet.
    if (pendingMedia != null) {
        StoryCaptionOverlay(
            imageUri = pendingMedia!!.uri,
            bitmap = pendingMedia!!.bitmap,
            mimeType = pendingMedia!!.mimeType,
            onClose = { pendingMedia = null },
            onPublished = {
                pendingMedia = null
                scope.launch { load() }
            }
        )
        return
    }

    // The sheet is composed alongside the grid, not instead of it, so there is no return here.
    if (showCreation) {
        StoryCreationSheet(
            onClose = { showCreation = false },
            onPublished = { scope.launch { load() } },
            onMediaPicked = { uri, bmp, mime ->
                showCreation = false
                pendingMedia = PendingStoryMedia(uri, bmp, mime)
            }
        )
    }

    Scaffold(
        topBar = { TopAppBar(title = { Text("Historias") }) }
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            if (loading) {
                CircularProgressIndicator(Modifier.align(Alignment.Center), color = fennotroBlue)
            } else {
                LazyVerticalGrid(
                    columns = GridCells.Fixed(3),
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(bottom = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Card de crear/ver mi historia (siempre primera)
                    item {
                        StoryTile(
                            avatar = currentUser.profile_photo_url ?: "",
                            previewUrl = ownLastImageUrl,
                            name = "Tu historia",
                            official = false,
                            onClick = {
                                if (ownStoryCount > 0) viewing = Triple(myId, "Tu historia", currentUser.profile_photo_url ?: "")
                                else showCreation = true
                            }
                        )
                    }
                    // Historias oficiales
                    if (official != null) {
                        item {
                            // Captured into a local so the onClick lambda keeps this object even
                            // if official is reloaded later.
                            val off = official!!
                            StoryTile(
                                avatar = off.profile_photo_url ?: "",
                                previewUrl = off.image_url,
                                name = off.name ?: "Historias oficiales",
                                official = true,
                                onClick = {
                                    viewing = Triple(off.id, off.name ?: "Historias oficiales", off.profile_photo_url ?: "")
                                }
                            )
                        }
                    }
                    // Historias de amigos
                    items(conversations) { c ->
                        StoryTile(
                            avatar = c.user.profile_photo_url ?: "",
                            name = c.user.name ?: "Sin nombre",
                            official = false,
                            onClick = {
                                viewing = Triple(c.user.id, c.user.name ?: "Sin nombre", c.user.profile_photo_url ?: "")
                            }
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun StoryTile(
    avatar: String,
    previewUrl: String? = null,
    name: String,
    official: Boolean = false,
    onClick: () -> Unit
) {
    // The story preview is tried first and the avatar second; fullUrl may give null, and then the
    // tile shows only its surface colour.
    val preview = fullUrl(previewUrl) ?: fullUrl(avatar)
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(0.75f)
            .clip(RoundedCornerShape(12.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .clickable(onClick = onClick)
    ) {
        if (!preview.isNullOrBlank()) {
            AsyncImage(
                model = preview,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
            // The dark gradient is drawn only over an image so the white name at the bottom stays
            // readable; on the plain surface there is none.
            Box(
                Modifier.fillMaxWidth().align(Alignment.BottomCenter).height(60.dp)
                    .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.7f))))
            )
        }
        Avatar(
            url = avatar,
            name = name,
            size = 44.dp,
            hasStory = true,
            modifier = Modifier.align(Alignment.TopStart).padding(8.dp)
        )
        Row(
            Modifier.align(Alignment.BottomStart).padding(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight with fill = false lets the name shrink and ellipsize so the verified icon
            // stays visible, without stretching short names.
            Text(
                text = name,
                color = Color.White,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f, fill = false)
            )
            if (official) {
                Spacer(Modifier.width(3.dp))
                Icon(
                    imageVector = Icons.Default.Verified,
                    contentDescription = "Oficial",
                    modifier = Modifier.size(13.dp),
                    tint = fennotroBlue
                )
            }
        }
        if (official) {
            // Padding before the clip sets the margin from the corner; the padding after the
            // background is the inner spacing of the badge.
            Text(
                text = "OFICIAL",
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(8.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .background(fennotroBlue)
                    .padding(horizontal = 6.dp, vertical = 2.dp),
                color = Color.White,
                fontSize = 9.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
