/*
 * Builds the whole group chat screen from local state. It loads the group, the history and the
 * members once per groupId, keeps a live socket collector running beside them, and renders the top
 * bar, the rules banner, the message list and the composer. Most click handlers are small action
 * objects, each built from the state it needs and passed where a lambda is expected, so the
 * screen's MutableState values are the shared memory between them. Sheets and dialogs are drawn
 * after the Scaffold, each gated by its own flag, and a story viewer can replace the whole screen.
 * Role checks compare myRole to "owner" and "admin" and decide which actions each sheet offers.
 */
package com.fennotro.app.ui.groupchat

import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.fennotro.app.data.api.AddMemberRequest
import com.fennotro.app.data.api.ApiClient
import com.fennotro.app.data.api.GroupMember
import com.fennotro.app.data.api.MarkGroupReadRequest
import com.fennotro.app.data.api.SearchUser
import com.fennotro.app.data.model.Group
import com.fennotro.app.data.model.GroupMessage
import com.fennotro.app.data.ws.WebSocketManager
import com.fennotro.app.ui.components.Avatar
import com.fennotro.app.ui.components.Composer
import com.fennotro.app.ui.components.MediaSendPreview
import com.fennotro.app.ui.components.PeerProfileSheet
import com.fennotro.app.ui.components.PendingMedia
import com.fennotro.app.ui.groups.PaidGroupSettingsDialog
import com.fennotro.app.ui.stories.StoryViewerScreen
import com.fennotro.app.util.fullUrl
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Each pair is a reason key and its label: the key is what the radios compare against
 * reportReason, and the label is what the row shows. "spam" is also the default reason.
 */
private val GROUP_REPORT_REASONS = listOf(
    "spam" to "Spam",
    "harassment" to "Assédio / abuso",
    "illegal" to "Conteúdo ilegal",
    "minor" to "Envolve menor de idade",
    "other" to "Outro",
)

/** Who may write: everyone, or only the owner and admins when the group says "admins". */
internal fun canPostInGroup(postPermission: String?, myRole: String): Boolean =
    postPermission != "admins" || myRole == "owner" || myRole == "admin"

/** The group's chat: history, live socket events, composer, and the group's sheets and dialogs. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GroupChatScreen(
    groupId: Int,
    groupName: String,
    groupAvatar: String?,
    myId: Int,
    onBack: () -> Unit,
    onOpenInvite: (String) -> Unit,
    onOpenChat: ((userId: Int, displayName: String, avatarUrl: String?) -> Unit)? = null,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    val snackbar = remember { SnackbarHostState() }

    val group = remember { mutableStateOf<Group?>(null) }
    val messages = remember { mutableStateOf<List<GroupMessage>>(emptyList()) }
    // Rebuilt only when the list instance changes, because it is keyed on messages.value; if ids
    // repeat, the last entry wins.
    val messagesById = remember(messages.value) { messages.value.associateBy { it.id } }
    val replyingTo = remember { mutableStateOf<GroupMessage?>(null) }
    val selectedMessage = remember { mutableStateOf<GroupMessage?>(null) }
    val showMessageSheet = remember { mutableStateOf(false) }
    val peerProfileUserId = remember { mutableStateOf<Int?>(null) }
    val storyUser = remember { mutableStateOf<Triple<Int, String, String?>?>(null) } // userId, name, avatar
    val typingText = remember { mutableStateOf<String?>(null) }
    val typingHideJob = remember { mutableStateOf<Job?>(null) }
    val typingDebounceJob = remember { mutableStateOf<Job?>(null) }
    val mentionQuery = remember { mutableStateOf<String?>(null) }
    val members = remember { mutableStateOf<List<GroupMember>>(emptyList()) }
    // Starts at 0, is set from the group's member_count, and is then overwritten by the size of
    // the loaded member list.
    val memberCount = remember { mutableIntStateOf(0) }
    // Stays "member" until the group response says otherwise; every role check on this screen
    // reads it.
    val myRole = remember { mutableStateOf("member") }

    val showOverflowMenu = remember { mutableStateOf(false) }
    val showMembersSheet = remember { mutableStateOf(false) }
    val showSettingsSheet = remember { mutableStateOf(false) }
    val showClearConfirm = remember { mutableStateOf(false) }
    val showLeaveDialog = remember { mutableStateOf(false) }
    val showDeleteDialog = remember { mutableStateOf(false) }
    val clearHistoryDone = remember { mutableStateOf(false) }
    val showPaidSettings = remember { mutableStateOf(false) }

    val showEditGroupMsgDialog = remember { mutableStateOf(false) }
    val editGroupMsgText = remember { mutableStateOf("") }
    val showReportDialog = remember { mutableStateOf(false) }
    val reportTargetId = remember { mutableStateOf<Long?>(null) }
    val reportReason = remember { mutableStateOf("spam") }
    val reportSent = remember { mutableStateOf(false) }

    val showPollSheet = remember { mutableStateOf(false) }
    // Media picked but not yet sent. While it is non-null, the send preview is drawn over the
    // screen, and its caption lives in pendingCaption.
    val pendingMedia = remember { mutableStateOf<PendingMedia?>(null) }
    val pendingCaption = remember { mutableStateOf("") }
    val videoUploading = remember { mutableStateOf(false) }

    val showGroupProfile = remember { mutableStateOf(false) }
    // A blank avatar string is stored as null.
    val groupAvatarUrl = remember { mutableStateOf(groupAvatar?.ifBlank { null }) }
    val groupCoverUrl = remember { mutableStateOf<String?>(null) }
    val groupDisplayName = remember { mutableStateOf(groupName) }
    val editName = remember { mutableStateOf("") }
    val editDesc = remember { mutableStateOf("") }
    val editPostPermission = remember { mutableStateOf("all") }
    val editRules = remember { mutableStateOf("") }
    val editIsPublic = remember { mutableStateOf(false) }
    val rulesCollapsed = remember { mutableStateOf(true) }

    val isAddingMember = remember { mutableStateOf(false) }
    val addMemberQuery = remember { mutableStateOf("") }
    val addMemberResults = remember { mutableStateOf<List<SearchUser>>(emptyList()) }
    val showMemberActionMenu = remember { mutableStateOf(false) }
    val selectedMember = remember { mutableStateOf<GroupMember?>(null) }

    // Gallery images go through the same selection handler as keyboard images; nothing is uploaded
    // until the preview's send.
    val imageLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) PendingMediaSelection(pendingCaption, pendingMedia)(uri)
    }
    // Video and camera picks clear the caption and open the preview with the matching type; a
    // cancelled pick returns null and changes nothing.
    val videoLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) { pendingCaption.value = ""; pendingMedia.value = PendingMedia(uri = uri, type = "video") }
    }
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bmp: Bitmap? ->
        if (bmp != null) { pendingCaption.value = ""; pendingMedia.value = PendingMedia(bitmap = bmp, type = "image") }
    }
    // Profile photo and cover picks skip the preview, upload at once and report through the
    // snackbar.
    val photoLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) scope.launch { uploadGroupProfilePhoto(context, groupId, groupAvatarUrl, groupCoverUrl, uri, snackbar) }
    }
    val coverLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) scope.launch { uploadGroupCover(context, groupId, groupAvatarUrl, groupCoverUrl, uri, snackbar) }
    }

    // Replaces the member list and sets the count to its size; any failure leaves both as they
    // were.
    suspend fun loadMembers() {
        try {
            members.value = ApiClient.api.getGroupMembers(groupId).members ?: emptyList()
            memberCount.intValue = members.value.size
        } catch (_: Exception) {}
    }

    // Keyed on groupId, so opening another group cancels this collector and loads again. The three
    // loads run in order, and each one swallows its own failure so the next still runs.
    LaunchedEffect(groupId) {
        // Socket events are collected from the start, so none that comes while the group loads is lost.
        launch { WebSocketManager.events.collect(WsEventCollector(groupId, myId, scope, messages, typingText, typingHideJob)) }
        try {
            val r = ApiClient.api.getGroup(groupId)
            r.group?.let { g ->
                group.value = g
                groupDisplayName.value = g.name
                // A loaded group overwrites avatar and cover with the server's values, null
                // included.
                groupAvatarUrl.value = g.avatar_url
                groupCoverUrl.value = g.cover_url
                memberCount.intValue = g.member_count
            }
            // The role comes from the response's my_role, then from the group's own my_role, then
            // defaults to "member".
            myRole.value = r.my_role ?: r.group?.my_role ?: "member"
        } catch (_: Exception) {}
        try {
            // Ascending ids, so day headers follow one another in order.
            val list = (ApiClient.api.getGroupMessages(groupId).messages ?: emptyList()).sortedBy { it.id }
            // Merges with anything the socket has already added, drops repeated ids and sorts; for
            // example, loaded ids 1, 2, 3 plus a live 4 give 1, 2, 3, 4.
            messages.value = (messages.value + list).distinctBy { it.id }.sortedBy { it.id }
            // Marks the group read up to the newest loaded id; an empty history sends nothing.
            list.lastOrNull()?.let { ApiClient.api.markGroupRead(groupId, MarkGroupReadRequest(it.id)) }
        } catch (_: Exception) {}
        loadMembers()
    }
    // Shows the snackbar, then resets the flag so the next clear can trigger this effect again.
    LaunchedEffect(clearHistoryDone.value) {
        if (clearHistoryDone.value) { snackbar.showSnackbar("Histórico limpo"); clearHistoryDone.value = false }
    }

    val listState = rememberLazyListState()
    // Runs whenever the message count changes, whether messages were added or removed, and jumps
    // to the last item the list reports; with no items it does nothing.
    LaunchedEffect(messages.value.size) {
        val n = listState.layoutInfo.totalItemsCount
        if (n > 0) listState.scrollToItem(n - 1)
    }

    // A member's story, over the whole screen as the chats list shows it; closing it comes back here.
    val story = storyUser.value
    // Returning early drops everything below from composition while the viewer is showing, but the
    // state remembered above survives, so the chat returns as it was.
    if (story != null) {
        StoryViewerScreen(story.first, story.second, story.third, onClose = { storyUser.value = null })
        return
    }

    Scaffold(
        topBar = {
            TopAppBar(
                navigationIcon = { BackButton(onBack) },
                title = { GroupHeaderContent(showGroupProfile, groupAvatarUrl, groupDisplayName, typingText, memberCount) },
                actions = {
                    GroupChatTopBarActions(showOverflowMenu, showMembersSheet, myRole, showSettingsSheet,
                        showClearConfirm, showLeaveDialog, showDeleteDialog)
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { inner ->
        Column(Modifier.fillMaxSize().padding(inner).imePadding()) {
            // The banner appears only for non-blank rules. Collapsed, it keeps one line with an
            // ellipsis, and a tap toggles it.
            val rules = group.value?.rules
            if (!rules.isNullOrBlank()) {
                Column(
                    Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surfaceVariant)
                        .clickable(onClick = RulesCollapseToggle(rulesCollapsed)).padding(horizontal = 12.dp, vertical = 6.dp)
                ) {
                    Text("Regras do grupo", fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    Text(rules, fontSize = 12.sp, maxLines = if (rulesCollapsed.value) 1 else Int.MAX_VALUE, overflow = TextOverflow.Ellipsis)
                }
            }
            // Takes the rest of the column's height; its items come from GroupMessagesContent,
            // built from the same shared state the message row uses.
            LazyColumn(
                state = listState, modifier = Modifier.weight(1f).fillMaxWidth(),
                content = GroupMessagesContent(messages, replyingTo, selectedMessage, showMessageSheet, myId,
                    messagesById, peerProfileUserId, onOpenInvite),
            )
            AnimatedVisibility(replyingTo.value != null) { ReplyPreviewContent(replyingTo)(this) }
            // Before the group loads, post_permission is null, so the composer shows for everyone
            // until the real rule is known.
            if (canPostInGroup(group.value?.post_permission, myRole.value)) {
                Composer(
                    onSend = GroupTextMessageSender(scope, replyingTo, members, groupId, messages),
                    onImageClick = OpenImagePicker(imageLauncher),
                    onCameraClick = OpenCamera(cameraLauncher),
                    onVideoClick = OpenVideoPicker(videoLauncher),
                    onStickerSend = GroupLinkSender(scope, groupId, messages),
                    onAudioSend = GroupAudioUploader(scope, groupId, snackbar),
                    onKeyboardImage = PendingMediaSelection(pendingCaption, pendingMedia),
                    onDocumentSend = DocumentPickedHandler(pendingCaption, pendingMedia),
                    onMusicPick = AudioPickHandler(pendingCaption, pendingMedia),
                    onPollClick = OpenPollSheet(showPollSheet),
                    onTyping = TypingDebounce(scope, typingDebounceJob, groupId),
                    onRecording = { WebSocketManager.sendGroupRecording(groupId) },
                    mentionSuggestions = mentionQuery.value?.let { q ->
                        members.value.filter { it.user_id != myId && it.display_name.contains(q, ignoreCase = true) }
                    } ?: emptyList(),
                    onMentionQuery = MentionQueryUpdater(mentionQuery),
                    modifier = Modifier.navigationBarsPadding(),
                )
            } else {
                Text(
                    "Só administradores podem enviar mensagens",
                    Modifier.fillMaxWidth().navigationBarsPadding().padding(16.dp),
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f), fontSize = 13.sp,
                )
            }
        }
    }

    // The caption is read and the preview cleared before the upload is launched, so the preview
    // closes at once and the upload keeps the caption it was given.
    pendingMedia.value?.let { media ->
        MediaSendPreview(
            media, pendingCaption.value, onCaptionChange = { pendingCaption.value = it },
            onSend = {
                val cap = pendingCaption.value
                pendingMedia.value = null
                scope.launch { GroupMediaSender(media, cap, snackbar, context, groupId, messages, videoUploading).send() }
            },
            onCancel = { pendingMedia.value = null },
        )
    }

    val sel = selectedMessage.value
    // Any nonzero is_deleted_for_all counts as deleted. A deleted message offers only
    // delete-for-me, plus report when it is not mine.
    if (showMessageSheet.value && sel != null) {
        val mine = sel.user_id == myId
        val deleted = sel.is_deleted_for_all != 0
        ModalBottomSheet(onDismissRequest = { showMessageSheet.value = false }) {
            Column(Modifier.fillMaxWidth().navigationBarsPadding().padding(bottom = 16.dp)) {
                // Copy and edit need text content; edit also needs the message to be mine.
                if (!deleted && !sel.content.isNullOrEmpty()) SheetItem("Copiar", CopyMessageClick(clipboard, sel, showMessageSheet))
                if (!deleted) SheetItem("Responder", ReplyToMessageClick(sel, showMessageSheet, replyingTo))
                if (mine && !deleted && !sel.content.isNullOrEmpty())
                    SheetItem("Editar", EditMessageClick(sel, showMessageSheet, editGroupMsgText, showEditGroupMsgDialog))
                SheetItem("Apagar para mim", DeleteMessageForMeClick(sel, scope, showMessageSheet, messages, groupId))
                // Delete for everyone applies to your own messages, or to any message when your
                // role is owner or admin.
                if (!deleted && (mine || myRole.value == "owner" || myRole.value == "admin"))
                    SheetItem("Apagar para todos", DeleteMessageForEveryoneClick(scope, showMessageSheet, groupId, sel, messages))
                if (!mine) SheetItem("Denunciar",
                    ReportMessageClick(sel, showMessageSheet, reportTargetId, reportReason, reportSent, showReportDialog))
            }
        }
    }

    if (showEditGroupMsgDialog.value) {
        AlertDialog(
            onDismissRequest = HideEditGroupMsgDialog(showEditGroupMsgDialog),
            title = { Text("Editar mensagem") },
            text = { OutlinedTextField(editGroupMsgText.value, UpdateEditGroupMsgText(editGroupMsgText), Modifier.fillMaxWidth()) },
            confirmButton = {
                TextButton(SaveEditedMessageClick(selectedMessage.value, scope, editGroupMsgText, groupId, messages, showEditGroupMsgDialog)) {
                    Text("Salvar")
                }
            },
            dismissButton = { TextButton(HideEditGroupMsgDialog(showEditGroupMsgDialog)) { Text("Cancelar") } },
        )
    }

    if (showReportDialog.value) {
        AlertDialog(
            onDismissRequest = ReportDialogDismissAction(showReportDialog),
            title = { Text(if (reportSent.value) "Denúncia enviada" else "Denunciar mensagem") },
            text = {
                if (reportSent.value) Text("Obrigado. Vamos analisar esta mensagem.")
                else Column {
                    GROUP_REPORT_REASONS.forEach { (key, label) ->
                        Row(Modifier.fillMaxWidth().clickable(onClick = ReportReasonRowClick(key, reportReason)),
                            verticalAlignment = Alignment.CenterVertically) {
                            // Checked when the stored reason equals this row's key.
                            RadioButton(reportReason.value == key, onClick = ReportReasonRadioClick(key, reportReason))
                            Text(label)
                        }
                    }
                }
            },
            confirmButton = {
                if (reportSent.value) TextButton(ReportDismiss(showReportDialog, reportSent)) { Text("OK") }
                else TextButton(ReportSubmit(reportTargetId, scope, reportReason, reportSent)) { Text("Enviar") }
            },
            dismissButton = { if (!reportSent.value) TextButton(ReportDialogDismissAction(showReportDialog)) { Text("Cancelar") } },
        )
    }

    // The sheet closes before the poll is launched.
    if (showPollSheet.value) PollSheet(onDismiss = { showPollSheet.value = false }) { q, opts ->
        showPollSheet.value = false
        scope.launch { SendPollMessage(q, opts, groupId, messages)() }
    }

    if (showMembersSheet.value) {
        // admin gates the Add button and whether member rows open the action menu.
        val admin = myRole.value == "owner" || myRole.value == "admin"
        // Dismissing the sheet also resets the add-member search state.
        ModalBottomSheet(onDismissRequest = { showMembersSheet.value = false; ResetAddMemberState(isAddingMember, addMemberQuery, addMemberResults)() }) {
            Column(Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 16.dp).padding(bottom = 16.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Membros (${memberCount.intValue})", fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    if (admin && !isAddingMember.value) TextButton({ setIsAddingMember(isAddingMember, true) }) { Text("Adicionar") }
                }
                if (isAddingMember.value) {
                    OutlinedTextField(addMemberQuery.value, AddMemberQueryChange(scope, addMemberQuery, addMemberResults),
                        Modifier.fillMaxWidth(), placeholder = { Text("Buscar pessoas") }, singleLine = true)
                    // Search results that are already members are hidden, matched by user id.
                    val memberIds = members.value.map { it.user_id }.toSet()
                    LazyColumn(Modifier.height(220.dp)) {
                        items(addMemberResults.value.filter { it.id !in memberIds }, key = { it.id }) { u ->
                            Row(Modifier.fillMaxWidth().clickable {
                                // On success the search is reset and the members are reloaded,
                                // which also refreshes the count; on failure a snackbar names the
                                // person.
                                scope.launch {
                                    try {
                                        ApiClient.api.addGroupMember(groupId, AddMemberRequest(u.id))
                                        ResetAddMemberState(isAddingMember, addMemberQuery, addMemberResults)()
                                        loadMembers()
                                    } catch (e: Exception) {
                                        snackbar.showSnackbar("Não foi possível adicionar ${u.display_name}")
                                    }
                                }
                            }.padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                                Avatar(fullUrl(u.avatar_url), u.display_name, 36.dp)
                                Spacer(Modifier.width(10.dp))
                                Text(u.display_name)
                            }
                        }
                    }
                    TextButton(ResetAddMemberState(isAddingMember, addMemberQuery, addMemberResults)) { Text("Cancelar") }
                    HorizontalDivider()
                }
                LazyColumn(Modifier.height(320.dp)) {
                    items(members.value, key = { it.user_id }) { m ->
                        Box {
                            // Rows open the action menu only for admins, and never for the
                            // viewer's own row or the owner's.
                            Row(Modifier.fillMaxWidth().clickable(enabled = admin && m.user_id != myId && m.role != "owner") {
                                selectedMember.value = m; setShowMemberActionMenu(showMemberActionMenu, true)
                            }.padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                                Avatar(fullUrl(m.avatar_url), m.display_name, 36.dp)
                                Spacer(Modifier.width(10.dp))
                                Text(m.display_name, Modifier.weight(1f))
                                when (m.role) {
                                    "owner" -> Text("Dono", fontSize = 12.sp, color = MaterialTheme.colorScheme.primary)
                                    "admin" -> Text("Admin", fontSize = 12.sp, color = MaterialTheme.colorScheme.primary)
                                }
                            }
                            // The menu is drawn inside the selected row's Box, so it anchors to
                            // that row.
                            if (showMemberActionMenu.value && selectedMember.value?.user_id == m.user_id) {
                                DropdownMenu(expanded = true, onDismissRequest = ClearSelectedMember(showMemberActionMenu, selectedMember)) {
                                    // Only the owner can promote members or demote admins; removal
                                    // is offered on every menu an admin can open.
                                    if (myRole.value == "owner" && m.role == "member")
                                        DropdownMenuItem({ Text("Tornar administrador") }, MakeAdminClick(scope, showMemberActionMenu, groupId, m, members, snackbar))
                                    if (myRole.value == "owner" && m.role == "admin")
                                        DropdownMenuItem({ Text("Remover administrador") }, MakeMemberClick(scope, showMemberActionMenu, groupId, m, members, snackbar))
                                    DropdownMenuItem({ Text("Remover do grupo") },
                                        RemoveMemberClick(scope, showMemberActionMenu, groupId, m, members, memberCount))
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // Fills the form each time the sheet opens. The name comes from groupDisplayName rather than
    // from the group object, and nothing is filled if the group has not loaded.
    LaunchedEffect(showSettingsSheet.value) {
        if (showSettingsSheet.value) group.value?.let { g ->
            editName.value = groupDisplayName.value
            editDesc.value = g.description ?: ""
            editPostPermission.value = g.post_permission ?: "all"
            editRules.value = g.rules ?: ""
            // Public only when is_public is 1. Description, permission and rules fall back to
            // empty, "all" and empty.
            editIsPublic.value = g.is_public == 1
        }
    }
    if (showSettingsSheet.value) {
        ModalBottomSheet(onDismissRequest = { showSettingsSheet.value = false }) {
            Column(
                Modifier.fillMaxWidth().navigationBarsPadding().verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text("Configurações do grupo", fontWeight = FontWeight.Bold, fontSize = 17.sp)
                OutlinedTextField(editName.value, { editName.value = it }, Modifier.fillMaxWidth(), label = { Text("Nome") }, singleLine = true)
                OutlinedTextField(editDesc.value, { editDesc.value = it }, Modifier.fillMaxWidth(), label = { Text("Descrição") })
                OutlinedTextField(editRules.value, { editRules.value = it }, Modifier.fillMaxWidth(), label = { Text("Regras") })
                // The switch maps to the post_permission values "admins" and "all".
                SwitchRow("Só administradores enviam mensagens", editPostPermission.value == "admins") {
                    editPostPermission.value = if (it) "admins" else "all"
                }
                SwitchRow("Grupo público (aparece na busca)", editIsPublic.value) { editIsPublic.value = it }
                group.value?.invite_code?.let { code ->
                    val url = fullUrl("/grupos/entrar/$code") ?: code
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(url, Modifier.weight(1f), fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        TextButton(InviteLinkCopier(clipboard, url)) { Text("Copiar link") }
                    }
                }
                // The paid-group settings are offered only to the owner.
                if (myRole.value == "owner") TextButton({ showPaidSettings.value = true }) { Text("Grupo pago") }
                TextButton(SaveGroupSettings(scope, editName, groupId, editDesc, editPostPermission, editRules, editIsPublic,
                    groupDisplayName, showSettingsSheet), Modifier.fillMaxWidth()) { Text("Salvar") }
            }
        }
    }
    // The saved settings are read back so the rules banner and the posting rule follow them.
    LaunchedEffect(showSettingsSheet.value) {
        // Shares its key with the fill effect above but acts when the sheet closes. It is skipped
        // until the group first loads, which also covers the first composition.
        if (!showSettingsSheet.value && group.value != null) try {
            ApiClient.api.getGroup(groupId).group?.let { group.value = it }
        } catch (_: Exception) {}
    }
    if (showPaidSettings.value) PaidGroupSettingsDialog(groupId, onDismiss = { showPaidSettings.value = false })

    if (showGroupProfile.value) {
        val admin = myRole.value == "owner" || myRole.value == "admin"
        ModalBottomSheet(onDismissRequest = { showGroupProfile.value = false }) {
            Column(Modifier.fillMaxWidth().navigationBarsPadding().padding(bottom = 16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Box(Modifier.fillMaxWidth().height(120.dp).background(MaterialTheme.colorScheme.surfaceVariant)) {
                    groupCoverUrl.value?.let { AsyncImage(fullUrl(it), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
                }
                Spacer(Modifier.height(8.dp))
                Avatar(fullUrl(groupAvatarUrl.value), groupDisplayName.value, 72.dp)
                Text(groupDisplayName.value, fontWeight = FontWeight.Bold, fontSize = 18.sp)
                group.value?.description?.takeIf { it.isNotBlank() }?.let { Text(it, Modifier.padding(horizontal = 16.dp)) }
                Text("${memberCount.intValue} membros", fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f))
                if (admin) Row {
                    TextButton({ photoLauncher.launch("image/*") }) { Text("Alterar foto") }
                    TextButton({ coverLauncher.launch("image/*") }) { Text("Alterar capa") }
                }
            }
        }
    }

    // Each confirm dialog gets its action and a hide action built from the same flag;
    // ConfirmDialog draws the confirm label in the error color.
    if (showClearConfirm.value) ConfirmDialog("Limpar histórico?", "As mensagens somem só para você.", "Limpar",
        ClearHistoryAction(scope, showClearConfirm, groupId, messages, clearHistoryDone), HideClearHistoryDialog(showClearConfirm))
    if (showLeaveDialog.value) ConfirmDialog("Sair do grupo?", "Você deixará de receber as mensagens deste grupo.", "Sair",
        LeaveGroupAction(scope, showLeaveDialog, groupId, myId, onBack, snackbar), HideLeaveGroupDialog(showLeaveDialog))
    if (showDeleteDialog.value) ConfirmDialog("Apagar grupo?", "O grupo e as mensagens serão apagados para todos.", "Apagar",
        DeleteGroupAction(scope, showDeleteDialog, groupId, onBack), HideDeleteGroupDialog(showDeleteDialog))

    // Opening a story closes the profile sheet and sets storyUser, which hands the whole screen to
    // the viewer above.
    peerProfileUserId.value?.let { uid ->
        PeerProfileSheet(uid, onDismiss = { peerProfileUserId.value = null }, onOpenChat = onOpenChat,
            onStoryClick = { id, name, avatar -> peerProfileUserId.value = null; storyUser.value = Triple(id, name, avatar) })
    }
}

@Composable
private fun SheetItem(label: String, onClick: () -> Unit) {
    // A full-width clickable text row, used for every entry of the message sheet.
    Text(label, Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 20.dp, vertical = 14.dp))
}

@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The label takes the free width, and the switch passes the new value to onChange.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        Switch(checked, onChange)
    }
}

@Composable
private fun ConfirmDialog(title: String, text: String, confirm: String, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss, title = { Text(title) }, text = { Text(text) },
        confirmButton = { TextButton(onConfirm) { Text(confirm, color = MaterialTheme.colorScheme.error) } },
        dismissButton = { TextButton(onDismiss) { Text("Cancelar") } },
    )
}

/** Poll composer: a question and two or more non-blank options. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PollSheet(onDismiss: () -> Unit, onSend: (String, List<String>) -> Unit) {
    val question = remember { mutableStateOf("") }
    // Starts with two empty options; more can be added up to 10, but none can be removed.
    val options: MutableState<List<String>> = remember { mutableStateOf(listOf("", "")) }
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.fillMaxWidth().navigationBarsPadding().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Nova enquete", fontWeight = FontWeight.Bold)
            OutlinedTextField(question.value, { question.value = it }, Modifier.fillMaxWidth(), label = { Text("Pergunta") })
            // Each edit copies the list and replaces entry i, so the state receives a new list and
            // recomposes.
            options.value.forEachIndexed { i, o ->
                OutlinedTextField(o, { v -> options.value = options.value.toMutableList().also { it[i] = v } },
                    Modifier.fillMaxWidth(), label = { Text("Opção ${i + 1}") }, singleLine = true)
            }
            // The add button shows only while there are fewer than 10 options.
            if (options.value.size < 10) TextButton({ options.value = options.value + "" }) { Text("Adicionar opção") }
            // Only trimmed, non-empty options are sent. For example, "Sim", " ", "Não" gives two
            // options, which is enough to enable sending once the question is non-blank.
            val filled = options.value.map { it.trim() }.filter { it.isNotEmpty() }
            TextButton({ onSend(question.value.trim(), filled) }, enabled = question.value.isNotBlank() && filled.size >= 2) {
                Text("Enviar enquete")
            }
        }
    }
}
