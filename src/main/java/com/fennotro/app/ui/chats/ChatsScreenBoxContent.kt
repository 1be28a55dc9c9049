/*
 * Renders the chats tab body inside a Box: a rounded search field bound to queryState at the top,
 * and below it either a centred spinner or a lazy list of chats. The spinner replaces the list
 * only on a first load, while loading is set and no conversations are held yet. A refresh over
 * existing data keeps the list visible. The list rows come from ChatsScreenListContent, which
 * receives the already filtered conversations together with the query, typing, hide-target,
 * story-user and search-result states. loadingState and conversationsState are read here only to
 * choose between spinner and list.
 */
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
            Modifier.fillMaxSize(),
    ) {
        // The field is controlled: its text is read from queryState and each edit is written
        // straight back. Anything else reading queryState, such as the list content that receives
        // it, sees the same text on the next recomposition.
        TextField(
            value = queryState.value,

            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    horizontal = 14.dp, vertical = 6.dp,
                ),
            onValueChange = { queryState.value = it },
            placeholder = {
                Text(text = strings.search)
            },
            leadingIcon = SearchIcon,
            trailingIcon = {
                if (queryState.value.isNotEmpty()) {
                    // The clear button is composed only while the query is non-empty. Resetting
                    // the query to "" therefore also removes the button on the next recomposition.
                    IconButton(onClick = { queryState.value = "" }) {
                        CloseIcon()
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

        // Both conditions must hold. With loading true and 3 conversations held, the list still
        // shows. With loading false and 0 conversations, the list shows too, holding whatever
        // ChatsScreenListContent adds for an empty filtered list.
        if (
            loadingState.value &&
            conversationsState.value.isEmpty()
        ) {
            Box(
                contentAlignment =
                    Alignment.Center,
                modifier =
                    Modifier.fillMaxSize(),
            ) {
                CircularProgressIndicator(
                    color = fennotroBlue,
                )
            }
        } else {
            // Placed after the TextField in the Column, the list takes the remaining height, and
            // it scrolls on its own while the search field stays fixed.
            LazyColumn(
                modifier =
                    Modifier.fillMaxSize(),
            ) {
                // Saved messages, the conversation rows, then the found users who have no row yet:
                // rows and found users share the userId keys, so no user is listed twice.
                ChatsScreenListContent(
                    myId, filtered, queryState, onOpenChat, typingMapState, convToHideState,
                    storyUserState, searchResultsState,
                )(this)
            }
        }
    }
}
