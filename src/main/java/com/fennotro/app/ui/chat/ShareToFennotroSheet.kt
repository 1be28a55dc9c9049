/*
 * Shows a full-height bottom sheet for forwarding a text and an optional image URL to a chat
 * target. Conversations load once when the sheet opens. Typing two or more characters starts a
 * user search. Conversations come first in the target list, followed by search results whose user
 * has no conversation in that list. `sendTo` uses the shared `sending` flag to block repeat sends,
 * posts the message, confirms with a snackbar and then closes the sheet.
 */
package com.fennotro.app.ui.chat

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.fennotro.app.data.api.ApiClient
import com.fennotro.app.data.api.SearchUser
import com.fennotro.app.data.api.SendMessageRequest
import com.fennotro.app.data.model.Conversation

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ShareToFennotroSheet(
    contentToShare: String,
    imageUrlToShare: String? = null,
    onDismiss: () -> Unit
) {
    val coroutineScope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }

    val query = remember { mutableStateOf("") }
    var conversations by remember { mutableStateOf<List<Conversation>>(emptyList()) }
    val searchResults = remember { mutableStateOf<List<SearchUser>>(emptyList()) }
    var searchJob by remember { mutableStateOf<Job?>(null) }
    val sending = remember { mutableStateOf(false) }

    // Runs once per sheet opening. A failed or null response leaves the list empty and shows no
    // error.
    LaunchedEffect(Unit) {
        try {
            conversations = ApiClient.api.getConversations().conversations ?: emptyList()
        } catch (_: Exception) {}
    }

    // The search job runs in the sheet's own scope, not in this effect, so it must be cancelled
    // here by hand. Otherwise an older query's search could still be running after the user types
    // more. A query shorter than two characters, such as "a", clears the results without
    // searching.
    LaunchedEffect(query.value) {
        searchJob?.cancel()
        if (query.value.length < 2) { searchResults.value = emptyList(); return@LaunchedEffect }
        searchJob = coroutineScope.launch { searchUsersTask(query, searchResults) }
    }

    // The name match ignores case, so "ana" matches "Mariana". A one-character query already
    // filters conversations even though no user search runs yet.
    val filteredConvs = if (query.value.isBlank()) conversations
    else conversations.filter { it.name.contains(query.value, ignoreCase = true) }
    // Users that already have a listed conversation are not shown again as search results
    val existing = filteredConvs.map { it.userId }.toSet()
    val filteredSearch = searchResults.value.filter { it.id !in existing }
    // Every target is either a conversation or a user, listed in that order.
    val items = filteredConvs.map { ShareTarget.Conv(it) } + filteredSearch.map { ShareTarget.User(it) }

    // skipPartiallyExpanded opens the sheet fully instead of stopping at half height.
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        // The Scaffold hosts the snackbars inside the sheet, so they show on top of its content.
        Scaffold(snackbarHost = { ShareToFennotroSheetSnackbarHost(snackbarHostState) }, containerColor = MaterialTheme.colorScheme.surface) { innerPadding ->
            Column(Modifier.padding(innerPadding).padding(horizontal = 16.dp)) {
                Text("Encaminhar para", style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(vertical = 8.dp))
                OutlinedTextField(
                    value = query.value,
                    onValueChange = QueryChangeHandler(query),
                    placeholder = { Text("Buscar conversa ou @usuário") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                LazyColumn(modifier = Modifier.fillMaxWidth(), content = ShareTargetsContent(items, coroutineScope, sending, contentToShare, imageUrlToShare, snackbarHostState, onDismiss))
            }
        }
    }
}

/**
 * Sends one private message to `targetId`, using `targetName` only in the confirmation text. The
 * work runs in `scope`, and the `sending` flag is shared with the caller.
 */
internal fun sendTo(
    scope: CoroutineScope,
    sending: MutableState<Boolean>,
    contentToShare: String,
    imageUrlToShare: String?,
    snackbarHostState: SnackbarHostState,
    onDismiss: () -> Unit,
    targetId: Int,
    targetName: String,
) {
    // Ignores calls while a send is in progress, so repeated taps send only one message.
    if (sending.value) return
    sending.value = true
    scope.launch {
        try {
            // Blank text is sent as null, so an image-only share does not carry empty text.
            val msg = contentToShare.takeIf { it.isNotBlank() }
            ApiClient.api.sendPvMessage(targetId, SendMessageRequest(msg, imageUrlToShare))
            snackbarHostState.showSnackbar("Enviado para $targetName")
            // `showSnackbar` suspends until the snackbar is dismissed, so the sheet closes 600 ms
            // after the confirmation goes away.
            delay(600)
            onDismiss()
        } catch (_: Exception) {
            snackbarHostState.showSnackbar("Erro ao enviar. Tente novamente.")
            // Only a failure clears the flag. After a success it stays true, which blocks further
            // sends until the sheet closes.
            sending.value = false
        }
    }
}
