/*
 * Fills a LazyColumn with the chat list: an optional saved-messages entry, one row per filtered
 * conversation, then global search hits not already listed. It keeps no state of its own but
 * writes to holders passed in by the caller, so a long press records the conversation to hide and
 * a story tap records the story user, for the caller to act on.
 */
package com.fennotro.app.ui.chats

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.fennotro.app.data.api.SearchUser
import com.fennotro.app.data.model.Conversation

/**
 * Used directly as the LazyColumn content lambda because it implements Function1<LazyListScope,
 * Unit>.
 */
internal class ChatsScreenListContent(
    private val myId: Int,
    private val filtered: List<Conversation>,
    private val queryState: MutableState<String>,
    private val onOpenChat: (Int, String, String) -> Unit,
    private val typingMapState: MutableState<Map<Int, String>>,
    private val convToHideState: MutableState<Conversation?>,
    private val storyUserState: MutableState<Triple<Int, String, String>?>,
    private val searchResultsState: MutableState<List<SearchUser>>,
) : Function1<LazyListScope, Unit> {

    override fun invoke(lazyColumn: LazyListScope) {
          // Saved messages show only for a positive user id and an empty or whitespace-only query.
          if (myId > 0 && queryState.value.isBlank()) {
            lazyColumn.item(key = "saved-messages") { savedMessagesItem(onOpenChat, myId)() }
          }
          // Keys are userIds, so filtered must not hold two conversations with the same user, or
          // Compose rejects the duplicate key.
          lazyColumn.items(
              items = filtered,
              key = { it.userId },
          ) { conv ->
                ConversationRow(
                    conversation = conv,
                    typingText = typingMapState.value[conv.userId],
                    myId = myId,
                    onClick = { onOpenChat(conv.userId, conv.name, conv.avatar ?: "") },
                    onLongClick = { convToHideState.value = conv },
                    onStoryClick = {
                        storyUserState.value = Triple(conv.userId, conv.name, conv.avatar ?: "")
                    },
                )
                HorizontalDivider(modifier = Modifier.padding(start = 72.dp))
          }

          // Global user search results, excluding users already in the conversation list
          if (searchResultsState.value.isNotEmpty()) {
            // For example, conversations with users 3 and 7 and search results 3 and 9 leave only
            // user 9.
            val convIds = filtered.map { it.userId }.toSet()
            val newUsers = searchResultsState.value.filter { it.id !in convIds }
            if (newUsers.isNotEmpty()) {
              // The header is added only when at least one result survives the filter.
              lazyColumn.item(content = SearchSectionHeaderItem)
              lazyColumn.items(newUsers, key = { it.id }) { u ->
                SearchUserRow(u) { onOpenChat(u.id, u.display_name, u.avatar_url ?: "") }
                HorizontalDivider(modifier = Modifier.padding(start = 72.dp))
              }
            }
          }
    }
}
