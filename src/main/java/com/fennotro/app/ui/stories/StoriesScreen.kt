/*
 * Shows the stories tab as a three-column grid of tiles and switches to a full-screen viewer or
 * caption overlay when their state is set. StoriesScreen keeps its state in remembered holders and
 * passes them to helpers that read and write them, so a reload only has to assign new values for
 * the grid to recompose. loadStories fills those holders from three separate API calls. Precedence
 * is fixed: an open viewer hides everything else, pending media hides the sheet and grid, and the
 * creation sheet is drawn together with the grid. StoryTile draws one tile.
 */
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
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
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
import com.fennotro.app.util.LocalStrings
import com.fennotro.app.util.fullUrl
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StoriesScreen(
    currentUser: User?,
    myId: Int,
    openStoryOf: Triple<Int, String, String>? = null,
    onStoryOpened: () -> Unit = {},
    onStoriesSeen: () -> Unit = {}
) {
    val storiesConvs = remember { mutableStateOf<List<Conversation>>(emptyList()) }
    // Starts true so the first frame shows the spinner instead of an empty grid while the first
    // load runs.
    var loading by remember { mutableStateOf(true) }
    val showCreationSheet = remember { mutableStateOf(false) }
    var pendingMedia by remember { mutableStateOf<PendingStoryMedia?>(null) }
    val myStoryCount = remember { mutableIntStateOf(0) }
    val myLastStoryUrl = remember { mutableStateOf<String?>(null) }
    val viewingStory = remember { mutableStateOf<Triple<Int, String, String?>?>(null) }
    val official = remember { mutableStateOf<OfficialStoryUser?>(null) }
    val scope = rememberCoroutineScope()
    // Rebuilt on every recomposition but always wraps the same remembered holders; it is passed to
    // scope.launch as the block, so it runs as a suspend function on the CoroutineScope.
    val reload = LoadStoriesAction(myId, storiesConvs, official, myStoryCount, myLastStoryUrl)

    // Abrir directamente el visor de la historia indicada
    LaunchedEffect(openStoryOf) {
        // The effect is keyed on openStoryOf, so it runs again whenever a different story is
        // requested; onStoryOpened then reports that the request was handled.
        if (openStoryOf != null) {
            // Triple is covariant in its type parameters, so a Triple<Int, String, String> can be
            // stored where the third element may be null.
            setViewingStory(viewingStory, openStoryOf)
            onStoryOpened()
        }
    }

    LaunchedEffect(Unit) {
        // Runs once per entry into composition; later refreshes after publishing run reload
        // without showing the spinner.
        loading = true
        loadStoriesOnStart(myId, storiesConvs, official, myStoryCount, myLastStoryUrl)
        loading = false
    }

    val viewing = viewingStory.value
    if (viewing != null) {
        // The third element is the avatar URL and may be null; the viewer counts as the owner's
        // only when the user id equals myId.
        val (uid, uname, uphoto) = viewing
        StoryViewerScreen(
            userId = uid, userName = uname, userAvatar = uphoto,
            isOwner = uid == myId,
            onClose = { viewingStory.value = null; onStoriesSeen() }
        )
        // Returning early skips the overlay, sheet and grid, but their remembered state stays, so
        // closing the viewer restores them as they were.
        return
    }

    // The caption overlay takes priority over the creation sheet and grid; picking media sets
    // showCreationSheet to false first, so coming back from the overlay does not reopen the sheet.
    if (pendingMedia != null) {
        StoryCaptionOverlay(
            imageUri = pendingMedia!!.uri,
            bitmap = pendingMedia!!.bitmap,
            mimeType = pendingMedia!!.mimeType,
            onClose = { pendingMedia = null },
            onPublished = {
                pendingMedia = null
                scope.launch(block = reload)
            }
        )
        return
    }

    // The sheet is composed in addition to the Scaffold, not instead of it, so the grid stays
    // beneath it. Publishing from the sheet starts a reload but leaves the sheet open.
    if (showCreationSheet.value) {
        StoryCreationSheet(
            onClose = { setShowCreationSheet(showCreationSheet, false) },
            onPublished = { scope.launch(block = reload) },
            onMediaPicked = { uri, bmp, mime ->
                setShowCreationSheet(showCreationSheet, false)
                pendingMedia = PendingStoryMedia(uri, bmp, mime)
            }
        )
    }

    Scaffold(
        topBar = { TopAppBar(title = { Text(LocalStrings.current.navStories) }) }
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            if (loading) {
                CircularProgressIndicator(Modifier.align(Alignment.Center), color = fennotroBlue)
            } else {
                // The content argument must be a LazyGridScope.() -> Unit, so StoriesGridContent
                // builds the grid items from the same state holders that the screen reads.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(3),
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(bottom = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    content = StoriesGridContent(
                        showCreationSheet, myStoryCount, currentUser, myId, viewingStory,
                        myLastStoryUrl, official, storiesConvs,
                    ),
                )
            }
        }
    }
}

internal suspend fun loadStories(
    myId: Int,
    storiesConvs: MutableState<List<Conversation>>,
    official: MutableState<OfficialStoryUser?>,
    myStoryCount: MutableIntState,
    myLastStoryUrl: MutableState<String?>,
) {
    try {
        // A null conversation list counts as empty, and only conversations with hasStory equal to
        // 1 are kept. If the call throws, the previous list stays.
        storiesConvs.value = (ApiClient.api.getConversations().conversations ?: emptyList()).filter { it.hasStory == 1 }
    } catch (_: Exception) {}
    // Each request has its own try, so a failure in one still lets the others update their state.
    // For example, if the official call fails, storiesConvs and the own-story values are still
    // refreshed.
    try {
        official.value = ApiClient.api.getOfficialStories().user
    } catch (_: Exception) {}
    try {
        val r = ApiClient.api.getStories(myId)
        // A null stories list gives a count of 0. The URL comes from the last element in the order
        // the API returns it, and becomes null when there are no stories.
        myStoryCount.intValue = r.stories?.size ?: 0
        myLastStoryUrl.value = r.stories?.lastOrNull()?.image_url
    } catch (_: Exception) {}
}

internal fun setViewingStory(state: MutableState<Triple<Int, String, String?>?>, value: Triple<Int, String, String?>?) { state.value = value }

/**
 * Reading state.value during composition subscribes the caller to later changes of the URL.
 */
internal fun getMyLastStoryUrl(state: MutableState<String?>): String? = state.value

internal fun setShowCreationSheet(state: MutableState<Boolean>, value: Boolean) { state.value = value }

@Composable
internal fun StoryTile(
    avatar: String?,
    previewUrl: String? = null,
    name: String,
    official: Boolean = false,
    onClick: () -> Unit
) {
    // The avatar URL is tried whenever fullUrl returns null for the preview, so a user without a
    // preview image still gets a picture.
    val preview = fullUrl(previewUrl) ?: fullUrl(avatar)
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(0.75f)
            .clip(RoundedCornerShape(12.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .clickable(onClick = onClick)
    ) {
        // With no usable URL, the image and the gradient are skipped, and only the surfaceVariant
        // background shows behind the avatar and name.
        if (!preview.isNullOrBlank()) {
            AsyncImage(
                model = preview,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
            // The image is drawn first and this 60dp gradient is drawn over its bottom edge. It
            // fades from transparent to 70% black so the white name below stays readable on bright
            // images.
            Box(
                Modifier.fillMaxWidth().align(Alignment.BottomCenter).height(60.dp)
                    .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.7f))))
            )
        }
        // Drawn after the image so it sits on top; hasStory is always true here because every tile
        // represents a story.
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
        // Official tiles also get a text badge in the top-right corner, opposite the avatar.
        if (official) {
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
