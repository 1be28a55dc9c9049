package com.fennotro.app.ui.chats

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fennotro.app.data.api.SearchUser
import com.fennotro.app.data.model.Conversation
import com.fennotro.app.ui.theme.fennotroBlue
import com.fennotro.app.util.AppStrings

// Pull-to-refresh content: search field, then either a loading spinner or the chat list.
@Composable
internal fun BoxScope.ChatsScreenBoxContent(
    queryState: MutableState<String>,
    strings: AppStrings,
    loadingState: MutableState<Boolean>,
    conversationsState: MutableState<List<Conversation>>,
    myId: Int,
    filtered: List<Conversation>,
    onOpenChat: (Int, String, String) -> Unit,
    typingMapState: MutableState<Map<Int, String>>,
    convToHideState: MutableState<Conversation?>,
    storyUserState: MutableState<Triple<Int, String, String>?>,
    searchResultsState: MutableState<List<SearchUser>>,
) {
    Column(
        modifier =
            Modifier.Companion.fillMaxSize(),
    ) {
        TextField(
            value = queryState.value,

            modifier = Modifier.Companion
                .fillMaxWidth()
                .padding(
                    horizontal = 14.dp, vertical = 6.dp,
                ),
            onValueChange = { queryState.value = it },
            placeholder = {
                Text(text = strings.search)
            },
            leadingIcon = {
                Icon(Icons.Default.Search, contentDescription = null)
            },
            trailingIcon = {
                if (queryState.value.isNotEmpty()) {
                    // The clear button is composed only while there is text, so an empty field
                    // shows no trailing icon.
                    IconButton(onClick = { queryState.value = "" }) {
                        Icon(Icons.Default.Close, contentDescription = null)
                    }
                }
            },
            singleLine = true,
            shape = RoundedCornerShape(24.dp),
            colors = TextFieldDefaults.colors(
                unfocusedIndicatorColor = Color.Transparent,
                focusedIndicatorColor = Color.Transparent,
                disabledIndicatorColor = Color.Transparent,
                unfocusedContainerColor =
                    MaterialTheme.colorScheme.surfaceVariant.copy(
                        alpha = 0.55f,
                    ),
                focusedContainerColor =
                    MaterialTheme.colorScheme.surfaceVariant.copy(
                        alpha = 0.8f,
                    ),
            ),
        )

        // The spinner shows only on the first load, while no conversations are held yet; a refresh
        // with a list already present keeps the list on screen instead of blanking it.
        if (
            loadingState.value &&
            conversationsState.value.isEmpty()
        ) {
            Box(
                contentAlignment =
                    Alignment.Companion.Center,
                modifier =
                    Modifier.Companion.fillMaxSize(),
            ) {
                CircularProgressIndicator(
                    color = fennotroBlue,
                )
            }
        } else {
            LazyColumn(
                modifier =
                    Modifier.Companion.fillMaxSize(),
            ) {
                // Rows are keyed by userId, so LazyColumn keeps item state across reorders; two
                // conversations with the same userId would break that, since keys must be unique.
                items(
                    filtered,
                    { conv -> conv.userId },
                ) { conv ->
                    ConversationRow(
                        myId = myId,
                        conv = conv,
                        onClick = {
                            onOpenChat(conv.userId, conv.name, conv.avatar)
                        },
                        typingText =
                            typingMapState.value[conv.userId],
                        onLongClick = {
                            convToHideState.value = conv
                        },
                        onAvatarClick = {
                            storyUserState.value =
                                Triple(conv.userId, conv.name, conv.avatar)
                        },
                    )

                    // The start inset of 82dp lines the divider up past the avatar, so it runs
                    // under the text only.
                    HorizontalDivider(
                        modifier =
                            Modifier.Companion.padding(
                                start = 82.dp, end = 16.dp,
                            ),
                        color =
                            MaterialTheme.colorScheme.outlineVariant.copy(
                                alpha = 0.4f,
                            ),
                        thickness = 0.5.dp,
                    )
                }

                if (searchResultsState.value.isNotEmpty()) {
                    // Search hits are appended after the conversation rows in the same list, keyed
                    // by user.id. A search user whose id matches a conversation's userId would
                    // repeat a key already used above.
                    items(
                        searchResultsState.value,
                        { user -> user.id },
                    ) { user ->
                        val initials =
                            user.name
                                .split(' ')
                                .mapNotNull { word ->
                                    word.firstOrNull()?.uppercaseChar()
                                }
                                .take(2)
                                .joinToString("")
                        // Kotlin's rem keeps the sign of the dividend, so a negative id would give
                        // a negative index; coerceAtLeast(0) maps those to the first gradient.
                        // Example with 6 gradients: id 13 gives 1, id -5 gives -5 and is clamped
                        // to 0.
                        val avatarGradient =
                            avatarGradients[
                                user.id
                                    .rem(
                                        avatarGradients
                                            .size,
                                    )
                                    .coerceAtLeast(0),
                            ]
                        Row(
                            verticalAlignment =
                                Alignment.Companion
                                    .CenterVertically,
                            modifier =
                                Modifier.Companion
                                    .fillMaxWidth()
                                    .clickable(
                                        onClick = {
                                            queryState.value = ""
                                            onOpenChat(user.id, user.name, user.avatar)
                                        },
                                    )
                                    .padding(
                                        horizontal = 16.dp,
                                        vertical = 10.dp,
                                    ),
                        ) {
                            Box(
                                contentAlignment =
                                    Alignment.Companion.Center,
                                modifier =
                                    Modifier.Companion
                                        .size(44.dp)
                                        .clip(CircleShape)
                                        .background(
                                            Brush.Companion
                                                .linearGradient(
                                                    colors =
                                                        listOf(
                                                            avatarGradient.first,
                                                            avatarGradient
                                                                .second,
                                                        ),
                                                ),
                                        ),
                            ) {
                                Text(
                                    fontSize = 15.sp,
                                    fontWeight =
                                        FontWeight.Companion
                                            .Bold,
                                    color = Color.Companion.White,
                                    text = initials,
                                )
                            }
                            // weight(1f) lets the text column take the remaining width, so long
                            // names are ellipsized rather than pushing the row wider.
                            Column(
                                modifier =
                                    Modifier.Companion
                                        .padding(
                                            start = 12.dp,
                                        )
                                        .weight(1f),
                            ) {
                                Text(
                                    text = user.name,
                                    fontSize = 15.sp,
                                    color =
                                        MaterialTheme.colorScheme.onBackground,
                                    maxLines = 1,
                                    overflow =
                                        TextOverflow.Companion
                                            .Ellipsis,
                                )

                                // An empty caption leaves a single-line row rather than an empty
                                // second line.
                                if (user.caption.isNotEmpty()) {
                                    Text(
                                        text = user.caption,
                                        fontSize = 12.sp,
                                        color =
                                            MaterialTheme.colorScheme.onSurfaceVariant,
                                        maxLines = 1,
                                        overflow =
                                            TextOverflow
                                                .Companion
                                                .Ellipsis,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
